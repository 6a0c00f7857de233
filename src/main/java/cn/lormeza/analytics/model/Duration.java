/*
 * Holds a total time together with a count, both given to the constructor.
 */
package cn.lormeza.analytics.model;

public class Duration {

    private long totalTime;
    private int count;

    public Duration(long totalTime, int count) {
        this.totalTime = totalTime;
        this.count = count;
    }
}
