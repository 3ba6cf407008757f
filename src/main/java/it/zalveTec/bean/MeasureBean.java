package it.zalveTec.bean;

/**
 * One row of a measure tab: start register, label, formatted value and unit.
 */
public class MeasureBean {
	private int register;
	private String label;
	private String value;
	private String unit;

	public MeasureBean(int register, String label, String value, String unit) {
		this.register = register;
		this.label = label;
		this.value = value;
		this.unit = unit;
	}

	public int getRegister() {
		return register;
	}
	public String getLabel() {
		return label;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getUnit() {
		return unit;
	}
}
