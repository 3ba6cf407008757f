package it.zalveTec.bean;

import java.io.Serializable;

/**
 * Settings of one connection to the instrument. The port holds the serial port name for types 0
 * (Modbus RTU) and 1 (GSM modem), and the TCP port number for types 2 (Modbus TCP) and 3 (RTU
 * over TCP). The timeout is in milliseconds.
 */
public class CommunicationBean implements Serializable {
	private static final long serialVersionUID = 3188466001526312264L;

	private int type;
	private String port;
	private int baudRate;
	private int dataBits;
	private int stopBit;
	private int parity;
	private String initialization;
	private String tel;
	private String ip;
	private int timeout;
	private int nodeId;
	private int pin;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public int getBaudRate() {
		return baudRate;
	}
	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}
	public int getDataBits() {
		return dataBits;
	}
	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}
	public int getStopBit() {
		return stopBit;
	}
	public void setStopBit(int stopBit) {
		this.stopBit = stopBit;
	}
	public int getParity() {
		return parity;
	}
	public void setParity(int parity) {
		this.parity = parity;
	}
	public String getInitialization() {
		return initialization;
	}
	public void setInitialization(String initialization) {
		this.initialization = initialization;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public int getNodeId() {
		return nodeId;
	}
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}
	public int getPin() {
		return pin;
	}
	public void setPin(int pin) {
		this.pin = pin;
	}

	/**
	 * Modbus RTU, 9600 8N1, node 1, PIN 0, one second timeout; every text empty.
	 */
	public static CommunicationBean getDefaultBean() {
		CommunicationBean bean = new CommunicationBean();
		bean.setType(0);
		bean.setPort("");
		bean.setBaudRate(9600);
		bean.setDataBits(8);
		bean.setStopBit(1);
		bean.setParity(0);
		bean.setInitialization("");
		bean.setTel("");
		bean.setIp("");
		bean.setTimeout(1000);
		bean.setNodeId(1);
		bean.setPin(0);
		return bean;
	}
}
