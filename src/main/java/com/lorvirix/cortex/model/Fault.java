package com.lorvirix.cortex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.ListIterator;

/**
 * Encapsulates fault information on errors.
 */
public class Fault implements Serializable {

    @SerializedName("name")
    public String name;
    @SerializedName("code")
    public String code;
    @SerializedName("path")
    public String path;
    @SerializedName("reason")
    public String reason;
    @SerializedName("message")
    public String message;
    @SerializedName("errCode")
    public String errCode;
    @SerializedName("faults")
    public List<Fault> subfaults;

    /**
     * errCode is not set here and stays null unless it is deserialised or assigned directly.
     */
    public Fault(String name, String code, String message, String path, String reason, List<Fault> subfaults) {

        this.name = name;
        this.code = code;
        this.message = message;
        this.path = path;
        this.reason = reason;
        this.subfaults = subfaults;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {

            return false;
        }

        if (!(obj instanceof Fault)) {

            return false;
        }

        Fault fault = (Fault) obj;
        // Equality compares only name and code; message, path, reason, errCode and subfaults are
        // ignored.
        return this.name.equals(fault.name) && this.code.equals(fault.code);
    }

    public String getCode() {
        return code;
    }

    /**
     * Generates an interpretable fault description from a combination of all fields, recursively including subfaults.
     *
     * @return An interpretable fault description from a combination of all fields, recursively including subfaults.
     */
    public String getDescription() {

        // Example: code "400", name "kInvalid" and message "bad" give "400 - kInvalid - bad\n".
        // Without a code, the text starts with " - ".
        final StringBuilder descriptionBuilder = new StringBuilder();

        if (code != null) {

            descriptionBuilder.append(code);
        }

        if (name != null) {

            descriptionBuilder.append(" - ").append(name);
        }

        if (message != null) {

            descriptionBuilder.append(" - ").append(message);
        }

        if (reason != null) {

            descriptionBuilder.append(" - ").append(reason);
        }

        if (path != null) {

            descriptionBuilder.append(" - ").append("path: ").append(path);
        }

        descriptionBuilder.append("\n");

        // Each subfault is prefixed "*Sub Fault: " and described recursively, so nested faults
        // appear depth-first. One extra newline follows the last subfault.
        if (subfaults != null) {

            ListIterator<Fault> subfaultsIterator = getSubfaults().listIterator();

            while (subfaultsIterator.hasNext()) {

                Fault item = subfaultsIterator.next();
                descriptionBuilder.append("*Sub Fault: ").append(item.getDescription());

                if (!subfaultsIterator.hasNext()) {

                    descriptionBuilder.append("\n");
                }
            }
        }

        return descriptionBuilder.toString();
    }

    public String getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    /**
     * Path to the faulting source.
     *
     * @return The path to the faulting source.
     */
    public String getPath() {
        return path;
    }

    /**
     * Extended erroneous reason description.
     *
     * @return Extended erroneous reason description.
     */
    public String getReason() {
        return reason;
    }

    /**
     * If the fault contains subfaults it specifies the recursive list of faults.
     *
     * @return If the fault contains subfaults it specifies the recursive list of faults.
     */
    public List<Fault> getSubfaults() {
        return subfaults;
    }

    @Override
    public int hashCode() {
        // String concatenation turns a null field into "null", so the hash works with a null name
        // or code and agrees with equals.
        return (this.name + this.code).hashCode();
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
