package it.zalveTec.utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Growable byte buffer. Only the first elementCount bytes of elementData are valid, and the
 * capacity may be larger.
 */
public class ByteVector implements Serializable, Cloneable {
	private static final long serialVersionUID = 8666202420764574660L;
	private byte[] elementData = null;
	private int elementCount = 0;
	private int capacityIncrement = 0;

	/**
	 * Constructs a vector with the specified initial capacity and with the
	 * specified capacity increment.
	 * 
	 * @param initialCapacity
	 *            the initial capacity of the vector.
	 * @exception NegativeArraySizeException
	 *                if the specified initial capacity is negative
	 */
	public ByteVector(int initialCapacity, int capacityIncrement) {
		elementData = new byte[initialCapacity];
		this.capacityIncrement = capacityIncrement;
	}

	/**
	 * Constructs a vector with the specified initial capacity .
	 * 
	 * @param initialCapacity
	 *            the initial capacity of the vector.
	 * @exception NegativeArraySizeException
	 *                if the specified initial capacity is negative
	 */
	public ByteVector(int initialCapacity) {
		this(initialCapacity, 0);
	}
	
	/**
	 * Constructs a vector.
	 */
	public ByteVector() {
		this(10, 0);
	}
	
	/**
	 * Constructs a vector from ascii characters.
	 */
	public ByteVector(String asciiString) throws Exception {
		// Reads hex pairs, so "0A1B" gives {0x0A, 0x1B}. An odd length throws a checked exception
		// and a non-hex pair throws NumberFormatException.
		this(asciiString.length() / 2, 0);
		if(asciiString.length() % 2 != 0) throw new Exception("Wrong ascii string "+ asciiString);
		byte[] b = new byte[asciiString.length() / 2];
		for(int i = 0; i<asciiString.length(); i+=2) {
			b[i/2] = (byte) Short.parseShort(asciiString.substring(i, i+2), 16);
		}
		this.addAll(b);
	}
	
	/**
	 * Constructs a vector from a byte or bytes.
	 */
	public ByteVector(byte...bytes) {
		this(bytes.length, 0);
		this.addAll(bytes);
	}
	
	public byte get(int index) {
		if (index >= elementCount)
			throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
		return elementData[index];
	}

	/**
	 * Returns the first element
	 */
	public byte firstElement() {
		if (elementCount == 0)
			throw new NoSuchElementException();
		return (elementData[0]);
	}

	/**
	 * Returns the last element
	 */
	public byte lastElement() {
		if (elementCount == 0)
			throw new NoSuchElementException();
		return (elementData[elementCount - 1]);
	}

	/**
	 * Sets the component at the specified <code>index</code> of this vector to
	 * be the specified byte. The previous component at that position is
	 * discarded.
	 * <p>
	 * The index must be a value greater than or equal to 0 and less than the
	 * current size of the vector.
	 * 
	 * @param b
	 *            what the component is to be set to
	 * @param index
	 *            the specified index
	 */
	public void set(byte b, int index) {
		if (index >= elementCount)
			throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);

		elementData[index] = b;
	}

	/**
	 * Adds the specified component to the end of this vector, increasing its
	 * size by one. The capacity of this vector is increased if its size becomes
	 * greater than its capacity.
	 * 
	 * @param b
	 *            the component to be added
	 */
	public void addElement(byte b) {
		ensureCapacityHelper(elementCount + 1);
		elementData[elementCount++] = b;
	}

	/**
	 * Returns the index of the first occurrence of the specified byte array in
	 * this vector, starting the search at index <tt>otherStart</tt> and
	 * searching toward the end of this vector. The return value is the index of
	 * the byte that matches the first byte of search array, or <tt>-1</tt> if the
	 * value is not found.
	 * 
	 * @param b
	 *            the element to search for.
	 * @param otherStart
	 *            the index to start searching from.
	 * @return the index of the first occurrence of the array argument in this
	 *         vector at position <code>otherStart</code> or later in the vector;
	 *         <code>-1</code> otherwise.
	 */
	public int findFirst(byte[] b, int otherStart) {
		// Returns -1 when the pattern is longer than the data or is empty.
		for(int i = otherStart; i <= elementCount-b.length; i++) {
			for(int j = 0; j< b.length ; j++) {
		    	if(elementData[i+j] != b[j]) break;
		    	if(j==b.length-1) return i;
		    }
		}
		return -1;
	}

	/**
	 * Returns the index of the first occurrence of the specified byte in this
	 * vector, or returns -1 if the byte is not found.
	 * 
	 * @param b
	 *            the byte to search for
	 */
	public int findFirst(byte b) {
		return findFirst(b, 0);
	}

	/**
	 * Returns the index of the first occurrence of the specified byte in this
	 * vector, searching forwards from <code>index</code>, or returns -1 if the
	 * byte is not found.
	 * 
	 * @param b
	 *            the byte to search for
	 * @exception ArrayIndexOutOfBoundsException
	 *                if <code>index</code> is negative.
	 */
	public int findFirst(byte b, int index) {
		for(int i = index; i < elementCount; i++) {
	    	if(elementData[i] == b) {
	    		return i;
	    	}
	    }
		
		return -1;
	}

	public Object clone() {
		try {
			ByteVector v = (ByteVector) super.clone();
			// The copy gets a backing array of exactly elementCount bytes, so spare capacity is
			// not kept.
			v.elementData = new byte[elementCount];
			System.arraycopy(elementData, 0, v.elementData, 0, elementCount);
			return v;
		} catch (CloneNotSupportedException e) {
			// this shouldn't happen, since we are Cloneable
			throw new InternalError();
		}
	}

	/**
	 * Returns an array containing all of the elements in this Vector in the
	 * correct order.
	 */
	public byte[] toArray() {
		int count = elementCount;
		byte[] result = new byte[count];
		System.arraycopy(elementData, 0, result, 0, count);
		return result;
	}
	

	
	public ByteVector subVector(int startIndex, int stopIndex) {
		return new ByteVector(toArray(startIndex, stopIndex));
	}
	
	public ByteVector subVector(int startIndex) {
		return new ByteVector(toArray(startIndex));
	}
	
	/**
	 * Both bounds are inclusive, so toArray(1, 3) returns 3 bytes. A stop before start makes the
	 * length negative and the copy fails.
	 */
	public byte[] toArray(int start, int stop) {
		if (start > elementCount - 1)
			throw new ArrayIndexOutOfBoundsException("start " + start + " >= " + elementCount);
		if (stop > elementCount - 1)
			throw new ArrayIndexOutOfBoundsException("stop " + stop + " >= " + elementCount);
		int l = stop - start + 1;
		byte[] result = new byte[l];
		System.arraycopy(elementData, start, result, 0, l);
		return result;
	}
	
	public byte[] toArray(int start) {
		if (start > elementCount - 1)
			throw new ArrayIndexOutOfBoundsException("start " + start + " >= " + elementCount);
		int l = elementCount-start;
		byte[] result = new byte[l];
		System.arraycopy(elementData, start, result, 0, l);
		return result;
	}

	
	public boolean add(byte o) {
		ensureCapacityHelper(elementCount + 1);
		elementData[elementCount++] = o;
		return true;
	}
	
	public boolean addIntAsByte(int o) {
		ensureCapacityHelper(elementCount + 1);
		elementData[elementCount++] = (byte) o;
		return true;
	}
	
	/**
	 * Zeroes the used bytes and empties the vector, but keeps the allocated capacity.
	 */
	public void clearToZero() {
		for ( int i = 0 ; i < elementCount ; i++) {
			this.elementData[i] = 0;
		}
		this.elementCount = 0;
	}
	
	public boolean addAll(byte... bb) {
		int numNew = bb.length;
		ensureCapacityHelper(elementCount + numNew);
		System.arraycopy(bb, 0, elementData, elementCount, numNew);
		elementCount += numNew;
		return numNew != 0;
	}
	
	/**
	 * A null element fails when it is unboxed to byte.
	 */
	public boolean addAll(Collection<Byte> bb) {
		int numNew = bb.size();
		ensureCapacityHelper(elementCount + numNew);
		for(byte b : bb) {
			elementData[elementCount++] = b;
		}
		return numNew != 0;
	}
	
	public boolean addAll(ByteVector bb) {
		int numNew = bb.elementCount;
		ensureCapacityHelper(elementCount + numNew);
		System.arraycopy(bb.elementData, 0, elementData, elementCount, numNew);
		elementCount += numNew;
		return numNew != 0;
	}
	
	/**
	 * Returns the number of components in this vector.
	 * 
	 * @return the number of components in this vector
	 */
	public int size() {
		return elementCount;
	}
	
	/**
	 * Compares only the used bytes; capacity and capacityIncrement are ignored.
	 */
	public boolean equals(Object o) {
		if(o==this) return true;
		if(!(o instanceof ByteVector)) return false;
		ByteVector bv = (ByteVector) o;
		if(bv.elementCount!=elementCount) return false;
		for(int i = 0 ; i < elementCount; i++) {
			if(elementData[i]!=bv.elementData[i])
				return false;
		}
		return true;
	}
	
	/**
	 * Hashes the used bytes only, as equals compares them.
	 */
	public int hashCode() {
		int hash = 1;
		for(int i = 0 ; i < elementCount; i++) {
			hash = 31 * hash + elementData[i];
		}
		return hash;
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for(int i = 0 ; i < elementCount; i++){
			// Bytes print as signed values, so 0xFF shows as -1.
			buf.append(elementData[i]);
			if(i<elementCount-1) buf.append(", ");
		}
		buf.append("]");
		return buf.toString();
	}
	
	public String toASCIIString(){
		StringBuffer out = new StringBuffer();
		for(int i = 0; i < elementCount; i++) {
			// Each byte becomes two lowercase hex digits, so 10 becomes "0a".
			String hexvalue = Integer.toString(elementData[i] & 0xFF, 16);
			out.append(hexvalue.length() == 1 ? "0" + hexvalue : hexvalue);
		}
		return out.toString();
	}
	
	public static ByteVector fromASCIIString(String ascii){
		// Returns null instead of throwing on null or odd-length input.
		if(ascii == null || ascii.length() % 2 != 0) return null;
		
		ByteVector bv = new ByteVector();
		for(int i=0 ; i < ascii.length(); i+=2){
			bv.add((byte)Short.parseShort(ascii.substring(i,i+2), 16));
		}
		return bv;
	}

	private void ensureCapacityHelper(int minCapacity) {
		int oldCapacity = elementData.length;
		if (minCapacity > oldCapacity) {
			byte oldData[] = elementData;
			// Grows by capacityIncrement, or doubles when that is 0, and never below what is
			// needed. With capacity 10 and 25 bytes more needed for 35, doubling gives 20, so 35
			// is used. A zero capacity also ends up at minCapacity.
			int newCapacity = (capacityIncrement > 0) ? (oldCapacity + capacityIncrement) : (oldCapacity * 2);
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			elementData = new byte[newCapacity];
			System.arraycopy(oldData, 0, elementData, 0, elementCount);
		}
	}
	
	
}
