/*
 * A read-only SWT combo that keeps one value object per item in a fixed array of selectLength
 * slots, indexed like the items.
 */
package it.zalveTec.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class CustomCombo extends Combo {
	
	private Object [] customObject;
	
	public CustomCombo(Composite parent, int style, int selectLength) {
		super(parent, style | SWT.READ_ONLY);
		customObject = new Object[selectLength];
	}
	
	/**
	 * The new item's index is the current item count, so adding more than selectLength items
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void addCustomValue(String item, Object itemValue) {
		int comboIndex = this.getItemCount();
		this.add(item, comboIndex);
		customObject[comboIndex] = itemValue;
	}
	
	public Object getCustomValue(int index) {
		return customObject[index];
	}
	
	public Object getSelectedCustomValue() {
		return customObject[this.getSelectionIndex()];
	}
	
	/**
	 * Falls back to item 0 when no slot equals customValue; every slot is compared, so each slot
	 * must be filled.
	 */
	public void setSelectedCustomValue(Object customValue) {
		int index = 0;
		for (int i = 0 ; i < customObject.length ; i++) {
			if (customObject[i].equals(customValue)) {
				 index = i;
				 break;
			}
		}
		this.select(index);
	}
}
