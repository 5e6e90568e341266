/*
 * Passes x through, except that it emits a tiny nonzero value when x is near zero, or when y stays
 * within the deadband of a remembered y while the last output was small.
 */
package filters;

public class CorrectionFilter {
	private float lastValue = 0; // Remembered input value
	private float output = 0; // Last output value
	private float threshold = 0.3f; // Output level below which the input is remembered
	private float deadband;

	public CorrectionFilter(boolean high) {
		deadband = 0.2f;
		if (high)
			deadband = 0.5f;

		threshold = 0.1f;
		if (high)
			threshold = 0.3f;

		reset();
	}

	public void reset() {
		lastValue = 0;
		output = 0;
	}

	public float filter(float x, float y) {
		float input = y;
		// Example with high false: remembered y 1.0, new y 1.1 and last output 0.0001 give 0.0001
		// again.
		if (Math.abs(lastValue - input) < deadband && Math.abs(output) < 0.1) {
			output = 0.0001f;
		} else {
			output = x;
			if (Math.abs(x) < threshold) {
				lastValue = input;
			} else {
				lastValue = 0;
			}
			if (Math.abs(x) < 0.1) {
				output = 0.0001f;
			}
		}
		return output;
	}

}
