/*
 * Smooths timestamped readings with a two-state Kalman filter that tracks a value and its rate.
 * update turns the time since the previous call into seconds and runs step, which predicts with a
 * constant rate and then corrects by the measurement. The public gain is passed to step as the
 * measurement noise, so a larger gain trusts readings less, while noise scales the process noise.
 * reset and setState restart the filter and clear the timestamp.
 */
package filters;

public class KalmanFilter {

	private float velocityVariance;
	private float noise;
	private float velocity;
	private float covariance;
	private float uncertainty;
	private float estimate;
	private long lastTime = 0;
	public float gain = 1.0f;

	public KalmanFilter() {
		setNoise(1);
		reset();
	}
	public KalmanFilter(float noise, float gain) {
		setNoise(noise);
		reset();
		this.gain = gain;
	}

	public void reset() {
		setState(0, 0);
	}


	public float update(float z, long time) {
		float dt=1;
		// The first update after a reset has no previous time, so it assumes one second.
		if (lastTime==0)
			dt=1;
		else
			dt=(float)(time-lastTime)/1000f;

		this.step(z, gain, dt);
		lastTime=time;
		return estimate;
	}
	
	public void setState(float dx, float d2x) {
		this.estimate = dx;
		this.velocity = d2x;
		// With this huge uncertainty, the first step's position gain is variance/(variance+r),
		// nearly 1, so the estimate jumps almost onto the first reading.
		this.uncertainty = 10000000149f;
		this.covariance = 0;
		this.velocityVariance = noise;
		this.lastTime = 0;
	}

	public void setNoise(float noise) {
		this.noise = noise;
	}

	public void step(float z, float r, float dt) {
		float predictedEstimate = estimate + velocity * dt;
		float predictedVelocity = velocity;

		double processNoisePos = (noise * dt * dt * dt * dt / 4.0);
		double processNoiseVel = (noise * dt * dt * dt / 2.0);
		double processNoiseCross = (noise * dt * dt * dt / 2.0);

		float variance = (float) (uncertainty + (dt * 2.0 * this.covariance
				+ dt * dt * velocityVariance + processNoisePos));
		float varianceVel = (float) (this.covariance + (dt * velocityVariance
				+ processNoiseVel));
		float varianceCross = (float) (this.covariance + (dt * velocityVariance
				+ processNoiseCross));

		float innovation = z - predictedEstimate;
		// The position gain falls as r grows: with variance 4 and r 1 it is 0.8, and with r 4 it
		// is 0.5.
		float inverseCov = 1.0f / (variance + r);
		float kalmanGainX = variance * inverseCov;
		float kalmanGainV = inverseCov * varianceCross;

		estimate = predictedEstimate + kalmanGainX * innovation;
		velocity = predictedVelocity + kalmanGainV * innovation;

		this.velocityVariance = velocityVariance + noise * dt * dt - kalmanGainV
				* varianceVel;
		this.covariance = varianceVel - kalmanGainX * varianceVel;
		uncertainty = variance - kalmanGainX * variance;
	}
	
	
}
