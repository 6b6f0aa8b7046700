/*
 * Sorts the services of a GATT connection after discovery. Only services that BleProtocolRegistry
 * supports, the GattProfiles service or the BaseProtocol device-info service are kept, and their
 * characteristics are split into readable, writable and notifiable queues. The static
 * supportedServiceUuids list is shared by all instances and must be filled through
 * addSupportedService before construction, since the constructor picks the main service from it.
 * When the GATT is null or the status is not success, every collection stays null and the getters
 * return null.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.pridevan.plugin.ble.device.proto.BaseProtocol;
import com.pridevan.plugin.ble.device.proto.BleProtocolRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Service Record
 */
public class BGattService {
	private final static UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * Client characteristic configuration descriptor UUID.
	 */
	private final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Chosen as main service ahead of any other, but only when it was both discovered and
	 * registered in supportedServiceUuids.
	 */
	private final static UUID PREFERRED_SERVICE_UUID = UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb");
	/**
	 * Static and shared across all instances; addSupportedService ignores null and duplicate
	 * UUIDs.
	 */
	private static List supportedServiceUuids = new ArrayList();
	private Queue allCharacteristics; //all characteristics
	private Queue readableCharacteristics;//read characteristics
	private Queue writableCharacteristics;//write characteristics
	private boolean discovered; //discovered successfully
	private Map characteristicMap;
	private UUID mainService;
	private Queue notifiableCharacteristics;
	/**
	 * UUIDs of the kept services in the order the GATT reported them; findMainService scans them
	 * in this order.
	 */
	private List services;

	/**
	 * Create ble-service from  BT's gatt
	 * @param gatt Gatt
	 * @param state State
	 */
	public BGattService(BluetoothGatt gatt, final int state) {
		// Returns before any collection is created, so hasReadableCharacteristics and
		// hasNotifiableCharacteristics rely on their null checks.
		if(gatt == null || state != BluetoothGatt.GATT_SUCCESS) {
			discovered = false;
			return;
		}
		List<BluetoothGattService> services = gatt.getServices();
		this.services = new ArrayList();
		readableCharacteristics = new LinkedList();
		writableCharacteristics = new LinkedList();
		notifiableCharacteristics = new LinkedList();
		allCharacteristics = new LinkedList();
		characteristicMap = new ConcurrentSkipListMap();
		// discoverServices fills the queues and sets mainService, so all collections must exist
		// before this call.
		discovered = discoverServices(services);
	}
	public Queue<BluetoothGattCharacteristic> getNotifiableCharacteristics() {
		return notifiableCharacteristics;
	}
	public List getServices() {
		return services;
	}
	public UUID getMainService() {
		return mainService;
	}
	public Queue<BluetoothGattCharacteristic> getReadableCharacteristics() {
		return readableCharacteristics;
	}
	public Queue<BluetoothGattCharacteristic> getWritableCharacteristics() {
		return writableCharacteristics;
	}
	public boolean isDiscovered() {
		return discovered;
	}
	public boolean hasNotifiableCharacteristics(){
		// False both when discovery failed (null queue) and when no characteristic qualified.
		return notifiableCharacteristics != null && notifiableCharacteristics.size() != 0;
	}
	public boolean hasReadableCharacteristics(){
		return readableCharacteristics != null && readableCharacteristics.size() != 0;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder("BGattService")
		.append(" [isDiscoveredSucceed=").append(discovered)
		.append(", mainService=").append(mainService)
		.append(",serviceCount=").append(services != null ? services.size() : 0).append("]");
		return sb.toString();
	}

	public static void addSupportedService(UUID uuid){
	    if (supportedServiceUuids != null && uuid != null && !supportedServiceUuids.contains(uuid)){
			supportedServiceUuids.add(uuid);
		}
	}

	/**
	 * Service classified here:
	 * 1. Read service
	 * 2. Write service
	 * 3. Notify service (Indication, Notify)
	 * @param services Array
	 * @return True discovery successful, False discovery failed
	 */
	private boolean discoverServices(List<BluetoothGattService> services) {
		if(services == null || services.size() == 0) {
			return false;
		}
		boolean discoveredServiceIsSC = false;
		// Services outside the three accepted groups are skipped entirely, so their
		// characteristics appear in no queue.
		for(BluetoothGattService bluetoothGattService : services) { //enumerate services
			//First determine if defined in protocol entry
			if(BleProtocolRegistry.getInstance().isServiceSupported(bluetoothGattService.getUuid()) || GattProfiles.GattServiceIds.SERVICE.equals(bluetoothGattService.getUuid()) || BaseProtocol.DEVICEINFO_SERVICE_UUID.equals(bluetoothGattService.getUuid())) {
				if(bluetoothGattService.getUuid() != null){
					this.services.add(bluetoothGattService.getUuid());
				}
				final List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
				for(BluetoothGattCharacteristic characteristic : characteristics) { //enumerate characteristic
					allCharacteristics.add(characteristic);
					if(IBGattUtils.isSupportReadProperties(characteristic)) {
						readableCharacteristics.add(characteristic);
					}
					if(IBGattUtils.isSupportWriteProperties(characteristic)) {
						writableCharacteristics.add(characteristic);
					}
					List<BluetoothGattDescriptor> clientDescriptions = characteristic.getDescriptors();
					if(clientDescriptions != null) {
						for(BluetoothGattDescriptor clientDescription : clientDescriptions) {//enumerate descriptor
							// A characteristic counts as notifiable only if it carries a
							// descriptor with this UUID and its properties allow enabling.
							if(clientDescription.getUuid().equals(BaseProtocol.DESCRIPTOR_UUID)) {
								if(IBGattUtils.isSupportEnableProperties(characteristic)) {
									notifiableCharacteristics.add(characteristic);
								}
							}
							// Set for any descriptor, whatever its UUID, so discovery succeeds as
							// soon as one kept characteristic has at least one descriptor.
							discoveredServiceIsSC = true; 
						}
					}
				}
			}
		}
		//get primary service UUID
		setMainService(findMainService(this.services));
		return discoveredServiceIsSC;
	}

	public void setMainService(UUID mainService) {
		this.mainService = mainService;
	}
	/**
	 * Finds the main service among the discovered service UUIDs.
	 */
	private UUID findMainService(List discoveredServiceUUIDList) {
		// No discovered services or no registry means there is no main service.
		if(discoveredServiceUUIDList == null
				|| discoveredServiceUUIDList.size() == 0
				|| supportedServiceUuids == null){
			return null;
		}
		if(discoveredServiceUUIDList.contains(PREFERRED_SERVICE_UUID) && supportedServiceUuids.contains(PREFERRED_SERVICE_UUID)) {
			return PREFERRED_SERVICE_UUID;
		}
		if(supportedServiceUuids == null || supportedServiceUuids.size() == 0){
			return null;
		}
        // The outer loop follows discovery order, so the first discovered UUID that is registered
        // wins: with discovered [A, B] and supported [B, A], A is returned.
        for(Object discoveredUUID :  discoveredServiceUUIDList){
			for(Object id : supportedServiceUuids){
				if(discoveredUUID.equals(id)){
					return (UUID)id;
				}
			}
		}
        return null;
	}
}
