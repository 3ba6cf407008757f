package it.zalveTec.bean;

import java.io.Serializable;

/**
 * One of the nine measuring channels: its name, sensor type, associated voltage (0-2 for L1-L3),
 * kta, and for NG9+ and NG9-96 the offset and pulse weight.
 */
public class ChannelBean implements Serializable {
	private static final long serialVersionUID = 5346017391857362010L;

	private String name;
	private int type;
	private int voltage;
	private float kta;
	private float offset;
	private float pulseWeight;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getVoltage() {
		return voltage;
	}
	public void setVoltage(int voltage) {
		this.voltage = voltage;
	}
	public float getKta() {
		return kta;
	}
	public void setKta(float kta) {
		this.kta = kta;
	}
	public float getOffset() {
		return offset;
	}
	public void setOffset(float offset) {
		this.offset = offset;
	}
	public float getPulseWeight() {
		return pulseWeight;
	}
	public void setPulseWeight(float pulseWeight) {
		this.pulseWeight = pulseWeight;
	}
}
