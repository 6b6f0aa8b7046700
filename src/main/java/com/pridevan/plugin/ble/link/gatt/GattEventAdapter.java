/*
 * Feeds packet outcomes from the GATT event queue back into its IBGattHandler. A failed packet is
 * dropped from mGattEventProcessor and the next queued event is sent. A successful disable, enable
 * or read completion is dropped and reported through callbackCharacteristicStatusChange, while
 * other successful op types stay queued. onPacket drops the event, arms an operation timeout for
 * its op type and advances the queue.
 */
package com.pridevan.plugin.ble.link.gatt;

import java.util.UUID;

class GattEventAdapter implements GattListener {
    GattEventAdapter(IBGattHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onPacketResult(GattEvent event, boolean success) {
        if (!success) {
            //数据发送失败，需要移除队列中的数据，继续发送下一条数据
            this.handler.mGattEventProcessor.remove(event);
            this.handler.handleNextBluetoothGattEvent();
        } else if (event != null) {
            UUID serviceUUID = event.getServiceUuid();
            UUID characteristicUUID = event.getCharacteristicUuid();
            if (GattOpType.DisableDone == event.getOpType()) {
                this.handler.mGattEventProcessor.remove(event);
                this.handler.callbackCharacteristicStatusChange(GattOpType.DisableDone, characteristicUUID, serviceUUID);
            } else if (GattOpType.EnableDone == event.getOpType()) {
                this.handler.mGattEventProcessor.remove(event);
                this.handler.callbackCharacteristicStatusChange(GattOpType.EnableDone, characteristicUUID, serviceUUID);
            } else if (GattOpType.ReadDone == event.getOpType()) {
                this.handler.mGattEventProcessor.remove(event);
                this.handler.callbackCharacteristicStatusChange(GattOpType.ReadDone, characteristicUUID, serviceUUID);
            }
        }
    }

    @Override
    public void onPacket(GattEvent event) {
        if (event == null) {
            return;
        } else {
            //本地数据处理超时判定
            this.handler.mGattEventProcessor.remove(event);
            // The timeout is armed before the next event is sent.
            this.handler.postGattOperationTimeout(event.getOpType(), event);
            this.handler.handleNextBluetoothGattEvent();
        }
    }

    /**
     * 所属的Gatt处理者
     */
    final IBGattHandler handler;
}
