/*
 * Generic event: the public flag1 and flage2 are set directly, e.g. flag1 "dismiss" or
 * "downloadAd", while model and object carry any payload, which receivers cast.
 */
package com.telvolio.webapp.modes;

/**
 * The app's EventBus message: flag1 names the event, flage2 a number that goes with it.
 */
public class EventBusMessage {
    public String flag1;
    public int flage2;
    private Object model;
    private Object object;

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
