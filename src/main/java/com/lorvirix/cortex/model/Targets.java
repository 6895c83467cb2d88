/*
 * Collects Target instances and turns them into one object of the form {"targets": [...]}, where
 * each element is a target's apiFormat body. The list is created on first access if it is absent.
 */
package com.lorvirix.cortex.model;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;

public class Targets {

    public List<Target> targets;

    /**
     * Keeps the given list itself, so addTarget also changes the caller's list.
     */
    public Targets(@NonNull List<Target> targetList) {

        targets = targetList;
    }


    /**
     * Arguments that are not Targets are skipped, e.g. (t1, "x", t2) gives a count of 2.
     */
    public static Targets createTargets(@NonNull Object... targetObjects) {

        LinkedList<Target> targets = new LinkedList<>();

        // populate it.
        for (Object obj : targetObjects)
            if (obj instanceof Target) {
                targets.add((Target) obj);
            }

        return new Targets(targets);
    }

    public void addTarget(@NonNull Target target) {
        getTargets().add(target);
    }

    public JsonObject apiFormat() {

        JsonObject retVal = null;

        final JsonArray array = new JsonArray();
        for (Target curTarget : getTargets()) {
            array.add(curTarget.apiFormat());
        }

        // With no targets the result is null, not an object with an empty array.
        if (array.size() > 0) {
            retVal = new JsonObject();
            retVal.add("targets", array);
        }
        return retVal;
    }

    public int count() {
        return getTargets().size();
    }

    public List<Target> getTargets() {

        if (null == targets) {
            targets = new LinkedList<>();
        }
        return targets;
    }

}
