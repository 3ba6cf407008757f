/*
 * Holds a meter's setup (time, Modbus serial, protection and measurement settings plus the meter
 * configuration) and converts it to and from device byte buffers. convertByteVectorToBean splits a
 * raw buffer into int, string and float lists. It passes them to MeterConfigurationBean to build
 * the channels and decodes the id and firmware fields itself. Encoding uses two separate buffers:
 * convertBeanToByteVector writes the integer settings, channel names, offsets and pulse weights,
 * while convertConstantBeanToByteVector writes the voltage constant and the kta of each channel.
 */
package it.zalveTec.bean;

import com.lordetra.log5j.Logger;

import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.GeneralUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SetupBean implements Serializable {
	private static final long serialVersionUID = -988209394404477844L;
	public static final Logger log = Logger.getLogger();
	
	private String name;
	private int timeZone;
	private int dayLightSaving;
	private int timeFormat;
	private int factorPowerMode;
	private MeterConfigurationBean meterConfiguration;
	private float voltageConstant;
	private int modbusAddress;
	private int modbusSpeed;
	private int modbusParity;
	private int stopBits;
	private int energyScale;
	private int protectionPin;
	private int powerMeasure;
	private String id;
	private String fwVersion;
	private int optionCode;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}
	public int getTimeFormat() {
		return timeFormat;
	}
	public void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}
	public int getDayLightSaving() {
		return dayLightSaving;
	}
	public void setDayLightSaving(int dayLightSaving) {
		this.dayLightSaving = dayLightSaving;
	}
	public int getFactorPowerMode() {
		return factorPowerMode;
	}
	public void setFactorPowerMode(int factorPowerMode) {
		this.factorPowerMode = factorPowerMode;
	}
	public MeterConfigurationBean getMeterConfiguration() {
		return meterConfiguration;
	}
	public void setMeterConfiguration(MeterConfigurationBean meterConfiguration) {
		this.meterConfiguration = meterConfiguration;
	}
	public float getVoltageConstant() {
		return voltageConstant;
	}
	public void setVoltageConstant(float voltageConstant) {
		this.voltageConstant = voltageConstant;
	}
	public int getModbusAddress() {
		return modbusAddress;
	}
	public void setModbusAddress(int modbusAddress) {
		this.modbusAddress = modbusAddress;
	}
	public int getModbusSpeed() {
		return modbusSpeed;
	}
	public void setModbusSpeed(int modbusSpeed) {
		this.modbusSpeed = modbusSpeed;
	}
	public int getStopBits() {
		return stopBits;
	}
	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}
	public int getModbusParity() {
		return modbusParity;
	}
	public void setModbusParity(int modbusParity) {
		this.modbusParity = modbusParity;
	}
	public int getEnergyScale() {
		return energyScale;
	}
	public void setEnergyScale(int energyScale) {
		this.energyScale = energyScale;
	}
	public int getProtectionPin() {
		return protectionPin;
	}
	public void setProtectionPin(int protectionPin) {
		this.protectionPin = protectionPin;
	}
	public int getPowerMeasure() {
		return powerMeasure;
	}
	public void setPowerMeasure(int powerMeasure) {
		this.powerMeasure = powerMeasure;
	}
	
	public int getOptionCode() {
		return optionCode;
	}
	public void setOptionCode(int optionCode) {
		this.optionCode = optionCode;
	}


	/**
	 * The id, firmware version and option code are left unset (null, null, 0), and the meter
	 * configuration is the nine-channel default.
	 */
	public static SetupBean getDefaultBean() {
		SetupBean bean = new SetupBean();
		bean.setName("");
		bean.setTimeZone(0);
		bean.setDayLightSaving(0);
		bean.setTimeFormat(0);
		bean.setFactorPowerMode(0);
		bean.setMeterConfiguration(MeterConfigurationBean.getDefaultBean());
		bean.setVoltageConstant(100);
		bean.setModbusAddress(1);
		bean.setModbusSpeed(4);
		bean.setModbusParity(1);
		bean.setStopBits(1);
		bean.setEnergyScale(0);
		bean.setProtectionPin(0);
		bean.setPowerMeasure(0);
		return bean;
	}
	
	/**
	 * Needs at least 192 bytes. Bytes 0-59 hold 30 two-byte ints, 60-131 hold nine 8-byte channel
	 * names, and from 132 to the end come four-byte little-endian floats. Bytes 172-191 are also
	 * decoded on their own as the id and firmware version.
	 */
	public static SetupBean convertByteVectorToBean(ByteVector confByte ) {
		List<Integer> intValues = new ArrayList<Integer>();
		List<String> stringValues = new ArrayList<String>();
		List<Float> floatValues = new ArrayList<Float>();
		
		// Int indices: 0-3 are the time and power-factor settings, 4 is the configuration type,
		// 5-13 the channel types, 14-22 the channel voltages, 23-26 the Modbus settings, and 27-29
		// the pin, energy scale and power measure.
		for (int i=0; i<60; i+=2) {
			intValues.add(GeneralUtils.getUnsignedInt16BE(confByte, i));
		}
		for (int i=0; i<9; i++) {
			String value = "";
			// Each name is stored pairwise swapped, so byte j+1 is appended before byte j, and
			// trim removes the space padding. Example: the bytes B, A, space, C followed by four
			// spaces give "ABC".
			for (int j=60+(i*8); j<60+((i+1)*8); j+=2) {
				value += (char)confByte.get(j+1);
				value += (char)confByte.get(j);
			}
			
			stringValues.add(value.trim());
		}
		// Float 0 is the voltage constant and floats 1-9 are the kta values. Indices 10-14 fall on
		// the id and firmware bytes and are never used as floats, which is why offsets start at
		// index 15 (byte 192) and pulse weights at index 24 (byte 228).
		for (int i=132; i<confByte.size(); i+=4) {
			floatValues.add(GeneralUtils.getFloatsLE(confByte, i, 1)[0]);
		}
		
		
		SetupBean bean = new SetupBean();
		bean.setTimeZone(intValues.get(0));
		bean.setDayLightSaving(intValues.get(1));
		bean.setTimeFormat(intValues.get(2));
		bean.setFactorPowerMode(intValues.get(3));
		bean.setVoltageConstant(floatValues.get(0));
		//POWER CONF
		bean.setModbusAddress(intValues.get(23));
		bean.setModbusSpeed(intValues.get(24));
		bean.setModbusParity(intValues.get(25));
		bean.setStopBits(intValues.get(26));
		//CONF OTHER PARAM
		bean.setProtectionPin(intValues.get(27));
		bean.setEnergyScale(intValues.get(28));
		bean.setPowerMeasure(intValues.get(29));
		// The lists are passed with this index layout unchanged, so positions must stay in step
		// with MeterConfigurationBean.convertListFromBVToBean.
		bean.setMeterConfiguration(MeterConfigurationBean.convertListFromBVToBean(intValues, stringValues, floatValues));
		
		bean.setId(convertBvToIdString(confByte));
		bean.setFwVersion(convertBvToFwVersion(confByte));
		
		
		return bean;
	}
	
	/**
	 * Bytes 188 and 190 are each split into a high and a low nibble, followed by the next byte
	 * read unsigned. Example: 0x12, 0x05 gives "1.2.5", and the two triples are joined as "a.b.c -
	 * d.e.f".
	 */
	private static String convertBvToFwVersion( ByteVector confByte  ) {
		String fw = "";
		byte first = confByte.get(188);
		fw += (((first&0xf0) >> 4) + "."); 
		fw += ((first&0x0f) + ".");
		fw += ((confByte.get(189)&0xff)+ "");
		
		fw += " - ";
		
		first = confByte.get(190);
		fw += (((first&0xf0) >> 4) + "."); 
		fw += ((first&0x0f) + ".");
		fw += ((confByte.get(191)&0xff) + "");
		return fw;
	}
	
	private static String convertBvToTypeDevice( ByteVector confByte  ) {
		String fw = "";
		byte first = confByte.get(0);
		String major = (((first&0xf0) >> 4) + ".");
		int minor = (first&0x0f);
		return fw;
	}
	
	/**
	 * Reads 16 bytes (172-187) with each pair swapped, like the channel names, and returns the 16
	 * characters untrimmed.
	 */
	private static String convertBvToIdString( ByteVector confByte  ) {
		String id = "";
		for (int i=172; i<188; i+=2) {
			id += ((char)confByte.get(i+1))+"";
			id += ((char)confByte.get(i))+"";
		}
		return id;
	}
	
	/**
	 * With nine channels this writes 60 bytes of two-byte ints in the order of int indices 0-29,
	 * then 72 bytes of names, then 36 bytes of offsets and 36 of pulse weights. The voltage
	 * constant and kta go into convertConstantBeanToByteVector instead.
	 */
	public static ByteVector convertBeanToByteVector(SetupBean setup) {
		ByteVector bv = new ByteVector();
		//time D&T
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getTimeZone()));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getDayLightSaving()));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getTimeFormat()));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getFactorPowerMode()));
		
		//meter configuration
		MeterConfigurationBean confBean = setup.getMeterConfiguration();
		List<ChannelBean> channels = confBean.getChannels();
		bv.addAll(GeneralUtils.convertIntAsInt16BE(confBean.getConfigurationType()));
		
		// Types and voltages are written as two separate runs over all channels rather than
		// interleaved per channel, matching int indices 5-13 and 14-22.
		for ( ChannelBean channel : channels ) {
			bv.addAll(GeneralUtils.convertIntAsInt16BE(channel.getType()));
		}
		for ( ChannelBean channel : channels ) {
			bv.addAll(GeneralUtils.convertIntAsInt16BE(channel.getVoltage()));
		}
		
		//power configuration
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getModbusAddress()));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getModbusSpeed()));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getModbusParity()));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getStopBits()));
		
		//other param
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getProtectionPin()));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getEnergyScale()));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(setup.getPowerMeasure()));
		
		//names
		
		//chars are written two by two with swapped order,
		//an odd last char is preceded by 0x20, the rest is padded with 0x20
		for ( ChannelBean channel : channels ) {
			boolean even = true;
			String name = channel.getName();
			int i = 0, length = name.length();

			// For an odd length the last character is handled on its own. "ABC" writes B, A, then
			// 0x20, C, which leaves i at 4 so that four padding spaces follow.
			if (length%2!=0) {
				length--;
				even = false;
			}
			for (; i<length; i+=2) {
				char b1 = name.charAt(i+1);
				char b2 = name.charAt(i);
				// The cast keeps only the low 8 bits of each char, so characters above 0xFF do not
				// come back unchanged when read.
				bv.add((byte) b1);
				bv.add((byte) b2);
			}
			if (!even) {
				bv.add((byte) 0x20);
				char b1 = name.charAt(length);
				//b2 not exists
				bv.add((byte) b1);
				i+=2;
			}	
			// Pads each name to 8 bytes; an empty name becomes eight spaces. A name longer than
			// eight characters writes more than eight bytes and shifts every later field.
			for ( ; i<8; i++ ) {
				bv.add((byte) 0x20);
			}

		}
		
		//offset
		for ( ChannelBean channel : channels ) {
			// Little-endian, as convertByteVectorToBean reads them back.
			bv.addAll(GeneralUtils.convertFloatLE(channel.getOffset()));
		}
		
		//pulse weight
		for ( ChannelBean channel : channels ) {
			bv.addAll(GeneralUtils.convertFloatLE(channel.getPulseWeight()));
		}
		
		return bv;
	}
	
	/**
	 * Produces 4 + 4 × channels bytes (40 for nine channels): the voltage constant and then each
	 * channel's kta, in the order of float indices 0-9.
	 */
	public static ByteVector convertConstantBeanToByteVector(SetupBean setup) {
		ByteVector bv = new ByteVector();
		
		bv.addAll(GeneralUtils.convertFloatLE(setup.getVoltageConstant()));
		
		
		MeterConfigurationBean confBean = setup.getMeterConfiguration();
		List<ChannelBean> channels = confBean.getChannels();
		for ( ChannelBean channel : channels ) {
			bv.addAll(GeneralUtils.convertFloatLE(channel.getKta()));
		}
		return bv;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFwVersion() {
		return fwVersion;
	}
	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

}
