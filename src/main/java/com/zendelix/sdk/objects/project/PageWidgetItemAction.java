/*
 * Visitor over the concrete widget item types, with one handle overload for each of the seven
 * subtypes registered in PageWidgetItem.
 */
package com.zendelix.sdk.objects.project;

public interface PageWidgetItemAction
{

    void handle(PageWidgetMapItem pageWidgetItem);
    void handle(PageWidgetTeaserItem pageWidgetItem);
    void handle(PageWidgetButtonItem pageWidgetItem);
    void handle(PageWidgetDividerItem pageWidgetItem);
    void handle(PageWidgetDatalistItem pageWidgetItem);
    void handle(PageWidgetImageItem pageWidgetItem);
    void handle(PageWidgetTextItem pageWidgetItem);

}
