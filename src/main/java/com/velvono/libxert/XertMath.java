/*
 * Static formulas that compare power values against a threshold cp. interpolateWexp adds up the
 * area above cp for one interval in which power moves in a straight line from w1 to w2. Where the
 * line crosses cp, it splits the interval and passes the part below cp to interpolateWexpRecovery.
 * That method shrinks the running integral exponentially, with time constant tau. meanMaximalPower
 * evaluates a closed form that depends on duration, with a separate branch for durations over
 * 1800. fatRatio passes fatigue through an exponential capped at 1.
 */
package com.velvono.libxert;

public class XertMath
{
	static public double interpolateWexp (double wexpIntegral, double recoveryInterval, double w1, double w2, double cp, double tau)
	{
		// Power falling through cp, e.g. w1 300, w2 200, cp 250, interval 10: the slope is -10 per
		// unit, so t_cp is 5 and the triangle adds 50*5/2 = 125 before recovery runs for the
		// remaining 5.
		if (w1 >= cp)
		{
			if (w2 < cp)
			{
				// integrate the triangle above CP up to t_cp
				double t_cp = (cp - w1) / ((w2 - w1) / recoveryInterval);
				// A crossing outside the interval throws. For example, a negative interval gives a
				// negative t_cp.
				if (t_cp < 0 || t_cp > recoveryInterval)
					throw new IllegalStateException ();

				double newWexpIntegral = wexpIntegral + (w1 - cp) * (t_cp / 2);
				double recoveryIntegral = recoveryInterval - t_cp;
				return interpolateWexpRecovery (newWexpIntegral, recoveryIntegral, cp, w2, cp, tau);
			}
			// Both ends at or above cp, so the trapezoid above cp is added. With 300, 280, cp 250
			// over 10, that adds (290-250)*10 = 400.
			return wexpIntegral + ((w1 + w2) / 2 - cp) * recoveryInterval;
		}

		// Power rising through cp: the existing integral decays over the first t_cp, and then the
		// new triangle above cp is added without decay.
		if (w2 > cp)
		{
			// triangles
			double t_cp = (cp - w1) / ((w2 - w1) / recoveryInterval);
			if (t_cp < 0 || t_cp > recoveryInterval)
				throw new IllegalStateException ();

			return (((cp + w2) / 2 - cp) * (recoveryInterval - t_cp)) + interpolateWexpRecovery (wexpIntegral, t_cp, w1, cp, cp, tau);
		}

		// Both ends at or below cp (w2 equal to cp counts), so only decay applies.
		return interpolateWexpRecovery (wexpIntegral, recoveryInterval, w1, w2, cp, tau);
	}


	static public double interpolateWexpRecovery (double wexpIntegral, double recoveryTime, double w1, double w2, double cp, double tau)
	{
		// The exponent uses the mean of w1 and w2 minus cp. Below cp it shrinks the integral: 125
		// at mean 225, cp 250, time 5 and tau 25 becomes 125*e^-5, about 0.84.
		return wexpIntegral * Math.exp (((w1 + w2) / 2 - cp) * recoveryTime / tau);
	}

	static public double meanMaximalPower (double t, double w_prime, double cp, double pmax, double mass)
	{
		double cpW = cp - mass / 400.0;
		if (t <= 1800)
		{
			double root = Math.sqrt (Math.pow (cp, 2) * 4 * Math.pow (t, 2) - 8 * cp * w_prime * Math.pow (t, 2) - cp * 4 * t * pmax
					+ Math.pow (w_prime, 2) * 4 * Math.pow (t, 2) + 4 * w_prime * t * pmax + Math.pow (mass, 2));
			return (-mass * root + Math.pow (cp, 2) * 2 * Math.pow (t, 2) - 2 * cp * w_prime * Math.pow (t, 2) - 2 * cp * t * pmax
					+ w_prime * 2 * t * pmax + Math.pow (mass, 2))
					/ (Math.pow (t, 2) * 2 * (cp - w_prime));
		}

		double k = t / 3600 * 120 + 2000;
		double ESP = mass;
		double ESP_factor = 34;
		double cp_bodyweight = (cpW) / cp / 2;

		double ti = (cp_bodyweight + ESP / (ESP_factor*k)) / (k * 1000);
		double ti_2 = Math.pow (ti, 2);
		double t_2 = Math.pow (t, 2) * 160000;
		double t_3 = mass * 400;
		double t_5 = ti_2 * ESP * Math.pow (t, 3) + ti_2 * t_3 * Math.pow (t, 2);
		double t_6 = -t * ESP - t_3 - cpW * 400 * t;

		double t_7 = 4 * t_6 * t_5;
		// Math.max keeps the square-root argument at 1 or more, so a negative discriminant cannot
		// produce NaN.
		double t_8 = Math.sqrt (Math.max (1.0, t_2 - t_7)) - 400 * t;

		// t_9 is twice t_5, that is 2*ti²*t²*mass*(t+400). A mass of zero or a ti of zero
		// therefore makes it 0, and w_prime is returned.
		double t_9 = 2 * (ti_2 * ESP * Math.pow (t, 3) + ti_2 * t_3 * Math.pow (t, 2));

		if (t_9 > 0)
			return (t_8) / t_9;
		return w_prime;
	}

	static public double fatRatio(double fatigue, double pmax, double cp)  
    	{
        	double k = cp/400.0;
        	double coeff3 = pmax - k;
        	double coeff1 = cp*2.0/400.0 + coeff3;
        	double coeff2 = k/2 - coeff3/100;
        	
        	//exponent
        	double exponent1 = Math.sqrt(-4.*coeff2*coeff1 + 4.*coeff2*coeff3 + sq(coeff1) - 2.* coeff1 *coeff3 + sq(coeff3));
        	exponent1 = (exponent1+coeff1+coeff3)*0.5;
        	
        	double exponent2 = -(coeff1 - exponent1) / (coeff1 - coeff3);
        	double exponent3 =  exponent1 -fatigue;
        	exponent2 = exponent2*exponent3;
        	exponent3 = -coeff2/Math.log(1 - Math.exp (- k /coeff3));
        	// Math.exp is positive and Math.min caps it at 1, so the result is 0 whenever the
        	// exponential reaches 1.
        	return  1.0 - Math.min(1.0, Math.exp (exponent2/exponent3));
    	}

	static public double sq (double value) { return value * value; }
}
