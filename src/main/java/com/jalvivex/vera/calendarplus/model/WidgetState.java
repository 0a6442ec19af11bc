package com.jalvivex.vera.calendarplus.model;

/**
 * What the list widget's configure screen previews: the settings being edited and the colours of
 * the event rows.
 */
public class WidgetState {
    public int theme;
    public int typeIndex;
    public String calendarIds;
    public int alpha;
    public int blur;
    public int headerResource;
    public int titleColor;
    public int timeColor;
    public int locationColor;
    public boolean hideDeclined;
}
