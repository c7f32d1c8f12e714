/*
 * Two ratio formulas over w, wd, cp and fatigue. When w is at least wd, proximity is 1 and rate is
 * wd divided by 1000.
 */
package com.velvono.libxert;

public class ProximityMeasurement
{
	static public double proximity (double w, double wd, double cp, double fatigue) { return ((fatigue - wd + cp) / (fatigue - Math.min (w, wd) + cp)); }
	static public double rate(double w, double wd, double cp, double fatigue) { return (Math.min(w, wd) * (fatigue - wd + cp) / (fatigue - Math.min(w, wd) + cp) / 1000); }
}
