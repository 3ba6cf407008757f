/*
 * Holds a configuration type and a list of channel settings. getDefaultBean builds a nine-channel
 * default, and convertListFromBVToBean builds the bean from the int, string and float lists that
 * SetupBean decodes from a device buffer.
 */
package it.zalveTec.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MeterConfigurationBean implements Serializable {
	private static final long serialVersionUID = -4556098190413318853L;
	private int configurationType;
	private List<ChannelBean> channels;
	
	
	
	/**
	 * The channels list stays null with this constructor, so a caller must call setChannels before
	 * use.
	 */
	public MeterConfigurationBean() {
		
	}
	
	public MeterConfigurationBean( int configurationType ) {
		this.configurationType = configurationType;
		this.channels = new ArrayList<ChannelBean>();
	}


	public int getConfigurationType() {
		return configurationType;
	}
	public void setConfigurationType(int configurationType) {
		this.configurationType = configurationType;
	}
	public List<ChannelBean> getChannels() {
		return channels;
	}
	public void setChannels(List<ChannelBean> channels) {
		this.channels = channels;
	}
	
	
	
	/**
	 * Each default channel has an empty name, type 18 and kta 1, and its voltage cycles through 0,
	 * 1, 2 by i%3.
	 */
	public static MeterConfigurationBean getDefaultBean() {
		MeterConfigurationBean bean = new MeterConfigurationBean(0);
		List<ChannelBean> channels = new ArrayList<ChannelBean>();
		for (int i=0; i<9; i++) {
			ChannelBean channel = new ChannelBean();
			channel.setName("");
			channel.setType(18);
			channel.setKta(1);
			channel.setVoltage(i%3);
			channels.add(channel);
		}
		bean.setChannels(channels);
		return bean;
	}
	
	/**
	 * Int index 4 is the configuration type, ints 5-13 are the channel types and 14-22 the
	 * voltages. Float 0 belongs to SetupBean, so the kta values start at float index 1.
	 */
	public static MeterConfigurationBean convertListFromBVToBean(List<Integer> intValues, List<String> stringValues, List<Float> floatValues) {
		MeterConfigurationBean bean = new MeterConfigurationBean();
		bean.setConfigurationType(intValues.get(4));
		List<ChannelBean> channels = new ArrayList<ChannelBean>();
		for (int i=0; i<9; i++) {
			ChannelBean channel = new ChannelBean();
			channel.setName(stringValues.get(i));
			channel.setType(intValues.get(i+5));
			channel.setVoltage(intValues.get(i+14));
			channel.setKta(floatValues.get(i+1));
			// Offsets (floats 15-23) and pulse weights (floats 24-32) are read only when more than
			// 15 floats were decoded; otherwise they keep their defaults.
			if (floatValues.size()>15) {
				channel.setOffset(floatValues.get(i+15));
				channel.setPulseWeight(floatValues.get(i+24));
			}
			channels.add(channel);
		}
		bean.setChannels(channels);
		return bean;
	}
	

}
