// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central):
// flags that come with each data event; the simulated devices set none.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
}
