/*
 * A serializable holder that pairs a SetupBean with a CommunicationBean. It does no validation,
 * and either field stays null until it is set.
 */
package it.zalveTec.bean;

import java.io.Serializable;

public class Ng9GeneralBean implements Serializable {
	private static final long serialVersionUID = -7350433141233801425L;
	
	private SetupBean setup;
	private CommunicationBean communication;
	
	
	public SetupBean getSetup() {
		return setup;
	}
	public void setSetup(SetupBean setup) {
		this.setup = setup;
	}
	public CommunicationBean getCommunication() {
		return communication;
	}
	public void setCommunication(CommunicationBean communication) {
		this.communication = communication;
	}

}
