package com.lorvirix.axon.model;

import com.lorvirix.cortex.model.contextobjects.Facet;

import java.io.Serializable;

/**
 * Pairs display text with a typed value. Serialization succeeds only if T and the image are
 * serializable too.
 */
public class MDChoice<T> implements Serializable {
    public String text;
    public T value;
    public String detailText;
    public Facet image;
    public int order;
    public boolean isExclusive;

    /**
     * Used to create a choice object with custom text and value, which will match what will be saved in cortex.
     *
     * @param text  text that will be displayed to the user.
     * @param value value that will be saved to cortex as an answer.
     */
    public MDChoice(String text, T value) {
        this(text, value, null, false);
    }

    /**
     * Leaves image null and order 0.
     */
    public MDChoice(String text, T value, String detailText, boolean isExclusive) {
        this.text = text;
        this.value = value;
        this.detailText = detailText;
        this.isExclusive = isExclusive;
    }

    /**
     * This constructor and the next leave detailText null and isExclusive false; order stays 0
     * unless given.
     */
    public MDChoice(String text, T value, Facet image) {
        this.text = text;
        this.value = value;
        this.image = image;
    }

    public MDChoice(String text, T value, Facet image, int order) {
        this.text = text;
        this.value = value;
        this.image = image;
        this.order = order;
    }

    public String getDetailText() {
        return detailText;
    }

    public Facet getFacet() {
        return image;
    }

    public int getOrder() {
        return order;
    }

    public String getText() {
        return text;
    }

    public T getValue() {
        return value;
    }

    public boolean isExclusive() {
        return isExclusive;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public void setExclusive(boolean exclusive) {
        isExclusive = exclusive;
    }

    public void setFacet(Facet facet) {
        image = facet;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
