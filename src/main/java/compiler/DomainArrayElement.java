/*
 * Holds the scheduling record of one domain: its period and the times of its last and next run,
 * which DomainArray reads and updates.
 */
package compiler;

public class DomainArrayElement {
    public double period = 1.0;
    public double nextTime = 0.0;
    public double lastTime = 0.0;

    @Override
    public String toString() {
	return "DomainArrayElement period:" + period + " times:"+ lastTime +
	    "," + nextTime;
    }
}
