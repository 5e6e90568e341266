/*
 * An InfoField whose text comes from a ValueSource callback each time its default text is
 * requested, with the given sample text stored for sizing.
 */
package app.gauge;

import views.LivePanel;

public class SimplePanel extends InfoField {
    ValueSource valueSource;

    public SimplePanel(LivePanel livePanel, String type, ValueSource valueSource, String text, String unit, String sampletext) {
        super(livePanel, type, text, unit);
        this.valueSource = valueSource;
        this.sampleText = sampletext;
    }

    @Override
    protected String getDefaultText() {
        return valueSource.getText();
    }

}
