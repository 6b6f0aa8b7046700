/*
 * A mutable holder for one ProtoAction. A null action is accepted and printed as "null" by
 * toString, which labels the message IProtoMessage.
 */
package com.pridevan.plugin.ble.device.proto;

public class ProtoMessage {

	private ProtoAction action;
	
	
	
	public ProtoMessage(ProtoAction action) {
		super();
		this.setAction(action);
	}



	public ProtoAction getAction() {
		return action;
	}



	@Override
	public String toString() {
		return "IProtoMessage [action=" + action + "]";
	}



	public void setAction(ProtoAction action) {
		this.action = action;
	}

	
	
	
	
}
