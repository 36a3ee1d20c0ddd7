/*
 * One record sent to the page's window.sft: a name, a number and a line of text.
 */
package unnamed;

public final class MetricEntry {
    public final String name;
    public final long value;
    public final String text;

    public MetricEntry(String name, long value, String text) {
        this.name = name;
        this.value = value;
        this.text = text;
    }
}
