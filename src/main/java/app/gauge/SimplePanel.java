package app.gauge;

import views.LivePanel;

public class SimplePanel extends InfoField {
    Labeled valueSource;

    public SimplePanel(LivePanel livePanel, String type, Labeled numericPanel, String text, String unit, String sampletext) {
        super(livePanel, type, text, unit);
        this.valueSource = numericPanel;
        this.sampleText = sampletext;
    }

    @Override
    protected String getDefaultText() {
        return valueSource.getLabel();
    }

}
