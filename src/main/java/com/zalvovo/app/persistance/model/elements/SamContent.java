/*
 * Holds a list-style content tree parsed from XML. Its frames come from the first child of the
 * root element, and that child may also set the layout. The content can later be overwritten in
 * place from another instance with setSamContent, which raises a changed flag. hasChanged reads
 * and clears that flag, so each change is reported to only the first caller. setLayout does
 * nothing, so the layout comes only from the parsed element or from setSamContent.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.Iterator;
import java.util.List;

/**
 * A SAM content, built from an XML element and holding the frames it describes.
 */
public class SamContent extends Frame {
    private boolean hasChanged = false;
    private AbstractFrame original;

    public SamContent(XmlElement xml, Metadata metadata) {
        super(xml, metadata);
        // The list layout is the default, and a layout attribute on the content node replaces it.
        // The field is assigned directly because the overridden setLayout ignores its argument.
        this.layout = Layout.LAYOUT_LIST;
        // The metadata is passed to the superclass and is also stored as the parent.
        this.parent = metadata;

        // A null element is only logged, so no frames are added.
        if (xml == null) {
            CustomLog.e(TAG, "Error parsing SAM: xmlElement is null.");
        } else if (xml.children != null) {
            // The content is held by the first node under the root node.
            XmlElement samMasterFragment = xml.children.get(0);
            if (samMasterFragment != null) {
                if (samMasterFragment.children != null) {
                    for (XmlElement child : samMasterFragment.children) {
                        // Children for which the factory returns null are skipped. The rest keep
                        // their document order.
                        AbstractFrame frame = AbstractFrameFactory.createAbstractFrame(child, this);
                        if (frame != null) {
                            getChildren().add(frame);
                        }
                    }
                }
                if (samMasterFragment.attributes != null) {
                    Iterator<XmlAttribute> iterator = samMasterFragment.attributes.iterator();
                    XmlAttribute attribute;
                    while (iterator.hasNext()) {
                        attribute = iterator.next();
                        // If the layout attribute appears more than once, the last value wins.
                        if ("layout".equals(attribute.id)) {
                            this.layout = Layout.getLayout(attribute.value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores any layout set from outside. The layout field is written only by the constructor and
     * by setSamContent.
     */
    @Override
    public void setLayout(Layout layout) {
        // The layout is only taken from the SAM content itself.
    }

    /**
     * Finds a frame among the children of this content, searching within each child.
     * 
     * @param id the frame identifier.
     * @return the frame found, or null.
     */
    public AbstractFrame findFrameById(String id) {
        return findFrameByIdRecursive(id);
    }

    /**
     * Only the children are searched, not this content itself. Each child's own lookup decides how
     * deep the search goes, and the first non-null match in list order is returned.
     */
    private AbstractFrame findFrameByIdRecursive(String id) {
        Iterator<AbstractFrame> iterator = getChildren().iterator();
        AbstractFrame abstractFrame = null;
        while (iterator.hasNext()) {
            abstractFrame = iterator.next().findAbstractFrameChildById(id);
            if (abstractFrame != null) {
                return abstractFrame;
            }
        }
        return null;

    }

    // Returns whether the content has changed, and resets the flag.
    public boolean hasChanged() {
        // Reading and clearing the flag in one call means a change shows up only once; a second
        // call returns false until the next change.
        boolean hasChangedTo = this.hasChanged;
        this.hasChanged = false;
        return hasChangedTo;
    }

    /**
     * Sets the flag directly, without touching the content.
     */
    public void setChangedState(boolean hasChangedTo) {
        this.hasChanged = hasChangedTo;
    }

    /**
     * Copies each listed field from the other content. Lists are refilled in place, so this
     * instance keeps its own list objects while the child frames themselves are shared with the
     * source. A null argument changes nothing and leaves the flag as it is.
     */
    public void setSamContent(SamContent samContent) {
        if (samContent != null) {
            // Note that the "original" attribute is not replaced by this method.
            this.actionId = samContent.actionId;
            replaceActions(samContent.getActions());
            this.arrowIcon = samContent.arrowIcon;
            replaceChildren(samContent.children);
            this.id = samContent.id;
            this.isFooter = samContent.isFooter;
            this.isHeader = samContent.isHeader;
            this.layout = samContent.layout;
            this.parent = samContent.parent;
            this.selection = samContent.selection;
            this.side = samContent.side;
            replaceSubtitles(samContent.subtitles);
            this.swipeable = samContent.swipeable;
            this.textColor = samContent.textColor;
            this.title = samContent.title;
            this.type = samContent.type;
            this.visible = samContent.visible;
            // Marks the replacement so that the next hasChanged call returns true.
            this.hasChanged = true;
        }
    }

    /**
     * The source list must be non-null, because addAll throws on null. The same holds for children
     * and subtitles.
     */
    private void replaceActions(List<AbstractAction> actions) {
        this.actions.clear();
        this.actions.addAll(actions);
    }

    private void replaceChildren(List<AbstractFrame> children) {
        this.children.clear();
        this.children.addAll(children);
    }

    private void replaceSubtitles(List<Subtitle> subtitles) {
        this.subtitles.clear();
        this.subtitles.addAll(subtitles);
    }

    /**
     * Null until setOriginal is called.
     */
    public AbstractFrame getOriginal() {
        return original;
    }

    public void setOriginal(AbstractFrame original) {
        this.original = original;
    }
}
