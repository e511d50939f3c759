package com.ibm.micro.internal.tc;

import java.util.Arrays;

/**
 * A transmission control failure. The type says what went wrong and which of the getters carry
 * the detail:
 * <ul>
 *  <li>1, 2: an ALL value (allName) is mixed with other entries of an array (arrayName, index,
 *  array); type 2 has it at index 0.</li>
 *  <li>3: a required array (parameterName) is missing or empty.</li>
 *  <li>5: a parameter (parameterName) has a value outside its range.</li>
 *  <li>6, 7: an array entry (value, arrayName, index, array) is above max or below min.</li>
 *  <li>9: the priority watermarks (low, high) are out of order; 15: the volume watermarks.</li>
 *  <li>10: transmission control is not started; 11: it is already started.</li>
 *  <li>12: a timer (timerType) failed; the cause is set.</li>
 * </ul>
 * Parameter names are numbers: see the PARAM_ constants of {@link TCPolicy}.
 */
public class TCException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int type;
	private int parameterName;
	private int index;
	private int value;
	private int max;
	private int min;
	private int low;
	private int high;
	private String allName;
	private String arrayName;
	private String array;
	private String timerType;

	private TCException(int type) {
		super("Transmission control exception type " + type);
		this.type = type;
	}

	public static TCException newTCNotStartedException() {
		return new TCException(10);
	}

	public static TCException newTCStartedException() {
		return new TCException(11);
	}

	static TCException newParameterException(int type, int parameterName) {
		TCException tce = new TCException(type);
		tce.parameterName = parameterName;
		return tce;
	}

	static TCException newArrayException(int type, String arrayName, int[] array, int index) {
		TCException tce = new TCException(type);
		tce.arrayName = arrayName;
		tce.array = Arrays.toString(array);
		tce.index = index;
		tce.value = array[index];
		return tce;
	}

	static TCException newAllException(String allName, String arrayName, int[] array, int index) {
		TCException tce = newArrayException(index == 0 ? 2 : 1, arrayName, array, index);
		tce.allName = allName;
		return tce;
	}

	static TCException newRangeException(String arrayName, int[] array, int index, int min, int max) {
		TCException tce = newArrayException(array[index] > max ? 6 : 7, arrayName, array, index);
		tce.min = min;
		tce.max = max;
		return tce;
	}

	static TCException newWatermarkException(int type, int low, int high) {
		TCException tce = new TCException(type);
		tce.low = low;
		tce.high = high;
		return tce;
	}

	static TCException newTimerException(Throwable cause, String timerType) {
		TCException tce = new TCException(12);
		tce.initCause(cause);
		tce.timerType = timerType;
		return tce;
	}

	public int getType() {
		return type;
	}

	public int getParameterName() {
		return parameterName;
	}

	public int getIndex() {
		return index;
	}

	public int getValue() {
		return value;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public int getLow() {
		return low;
	}

	public int getHigh() {
		return high;
	}

	public String getAllName() {
		return allName;
	}

	public String getArrayName() {
		return arrayName;
	}

	public String getArray() {
		return array;
	}

	public String getTimerType() {
		return timerType;
	}
}
