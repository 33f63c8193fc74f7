/*
 * Schedules the domains of a schematic with one DomainArrayElement per domain. domainArrayElements
 * keeps the domains in their given order, which domainIndex values refer to. runQ holds the same
 * elements sorted by next due time, so runQ[0] is the domain to run now. makeDomainArray rebuilds
 * both from the domains' values, processDomainArray advances the head and re-sorts, and shouldRun
 * compares a domain with the head.
 */
package compiler;

import melroTia.SchematicDomain;

import java.util.ArrayList;

public class DomainArray {

    public ArrayList<DomainArrayElement> domainArrayElements;
    public DomainArrayElement[] runQ;
    public DomainArrayElement defaultDAE = null;

    /**
     * Starts with a single default element of period 1, so index 0 is valid before makeDomainArray
     * is called.
     */
    public DomainArray() {
	domainArrayElements = new ArrayList<DomainArrayElement>();
	runQ = new DomainArrayElement[1];
	defaultDAE = new DomainArrayElement();
	domainArrayElements.add(defaultDAE);
	runQ[0] = defaultDAE;
    }

    double longestPeriod = 1.0;
    double shortestPeriod = 1.0;

    /**
     * The period is the reciprocal of the domain value. For example, values 100 and 25 give
     * periods 0.01 and 0.04, and an expansion factor of 4.
     */
    public void makeDomainArray(ArrayList<SchematicDomain> domains) {
	shortestPeriod = 1.0;
	longestPeriod = 1.0;
	if (domains == null || domains.size() == 0) {
	    domainArrayElements = new ArrayList<DomainArrayElement>();
	    domainArrayElements.add(defaultDAE);
	    runQ = new DomainArrayElement[] { defaultDAE };
	    return ;
	}
	domainArrayElements = new ArrayList<DomainArrayElement>();
	runQ = new DomainArrayElement[domains.size()];
	longestPeriod = 0.0;
	shortestPeriod = 1e99;
	for (SchematicDomain domain : domains) {
	    DomainArrayElement dae = new DomainArrayElement();
	    dae.period = 1.0 / domain.getValue();
	    longestPeriod = Math.max(longestPeriod,dae.period);
	    shortestPeriod = Math.min(shortestPeriod,dae.period);
	    domainArrayElements.add(dae);
	    // indexOf finds the element just added, so runQ starts out in the same order as the
	    // domains.
	    runQ[domainArrayElements.indexOf(dae)] = dae;
	}
    }

    /**
     * Shifts every time by the present time, so the head restarts at zero while the relative order
     * is kept.
     */
    public void resetTimes() {
	if (domainArrayElements == null) return;
	double presentTime = getPresentTime();
	for (DomainArrayElement dae : domainArrayElements) {
	    dae.nextTime -= presentTime;
	    dae.lastTime -= presentTime;
	}
    }

    /**
     * A single bubble pass moves the advanced head past every element due earlier or at the same
     * time, because the rest of runQ is already sorted. With periods 1 and 2 both starting at 0,
     * successive heads run at times 0, 1 and 2, and the domain with period 2 runs first at time 2
     * because a tie swaps.
     */
    public void processDomainArray() {
	runQ[0].nextTime += runQ[0].period;
	for (int i = 0; i < (runQ.length - 1); i++) {
	    if (runQ[i].nextTime >= runQ[i+1].nextTime) {
		DomainArrayElement dae = runQ[i];
		runQ[i] = runQ[i+1];
		runQ[i+1] = dae;
	    }
	}
	runQ[0].lastTime = runQ[0].nextTime;
    }

    public boolean shouldRun(int domainIndex) {
	DomainArrayElement dae = domainArrayElements.get(domainIndex);
	boolean rval = (dae == runQ[0]);
	return rval;
    }

    public boolean shouldRun(Storage s) {
	return shouldRun(s.domainIndex);
    }

    public DomainArrayElement getDomainElement(int i) {
	return domainArrayElements.get(i);
    }

    public DomainArrayElement getDomainElement(Storage s){
	return getDomainElement(s.domainIndex);
    }

    public double getExpansionFactor() {
	return longestPeriod / shortestPeriod;
    }

    public double getShortestPeriod() {
	return shortestPeriod;
    }

    public double getLongestPeriod() {
	return longestPeriod;
    }

    public double getPresentTime() {
	return runQ[0].lastTime;
    }
}
