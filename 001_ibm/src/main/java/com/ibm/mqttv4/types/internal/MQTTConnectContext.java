package com.ibm.mqttv4.types.internal;

/**
 * The settings a client connects with.
 */
public class MQTTConnectContext {
	private String clientId = null;
	// Milliseconds; 0 = no keep-alive.
	private int keepAlive = 0;
	private boolean authenticated = false;
	private String username = null;
	private String password = null;
	private boolean disconnectExisting = true;
	private boolean will = false;
	private String willTopic = null;
	private String willMessage = null;
	private byte willQoS = 0;
	private boolean willRetain = false;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * @return the keep-alive interval in milliseconds.
	 */
	public int getKeepAlive() {
		return keepAlive;
	}

	/**
	 * @param keepAlive the keep-alive interval in milliseconds.
	 */
	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * @return whether a username and password are sent.
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return whether an existing connection with the same client id is to be dropped.
	 */
	public boolean isDisconnectExisting() {
		return disconnectExisting;
	}

	public void setDisconnectExisting(boolean disconnectExisting) {
		this.disconnectExisting = disconnectExisting;
	}

	/**
	 * @return whether a will message is published when the connection is lost.
	 */
	public boolean isWill() {
		return will;
	}

	public void setWill(boolean will) {
		this.will = will;
	}

	public String getWillTopic() {
		return willTopic;
	}

	public void setWillTopic(String willTopic) {
		this.willTopic = willTopic;
	}

	public String getWillMessage() {
		return willMessage;
	}

	public void setWillMessage(String willMessage) {
		this.willMessage = willMessage;
	}

	public byte getWillQoS() {
		return willQoS;
	}

	public void setWillQoS(byte willQoS) {
		this.willQoS = willQoS;
	}

	public boolean isWillRetain() {
		return willRetain;
	}

	public void setWillRetain(boolean willRetain) {
		this.willRetain = willRetain;
	}
}
