/*
 * Adds audio-task properties: a duration, two speech instruction strings and an audio-level check
 * that is always on. Recording settings are built on each call by mapping a preset name from
 * c_record_settings to a new map of format, channel count and sample rate entries.
 */
package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.HashMap;

public class AudioActiveTask extends ActiveTask {

    public AudioActiveTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    public Number getDuration() {
        return instance.numberValueWithPropertyName("c_duration");
    }

    public HashMap getRecordingSettings() {

        String settings = instance.stringValueWithPropertyName("c_record_settings");
        // A new map on each call means callers can change the result without affecting later
        // calls.
        HashMap recordingSettings = new HashMap();
        // A missing property is treated like an unrecognised value and returns null.
        if (settings == null) {
            return null;
        }
        // Preset names must match exactly. For example, "medium_quality_mp3" gives format
        // "mpeg4_aac", 12 channels and sample rate 44100.
        switch (settings) {
            case "low_quality_mp3":
                recordingSettings.put("AVFormatIDKey", "mpeg4_aac");
                recordingSettings.put("AVNumberOfChannelsKey", 16);
                recordingSettings.put("AVSampleRateKey", 22050);
                return recordingSettings;
            case "medium_quality_mp3":
                recordingSettings.put("AVFormatIDKey", "mpeg4_aac");
                recordingSettings.put("AVNumberOfChannelsKey", 12);
                recordingSettings.put("AVSampleRateKey", 44100);
                return recordingSettings;
            case "high_quality_lossless":
                recordingSettings.put("AVFormatIDKey", "lossless");
                recordingSettings.put("AVNumberOfChannelsKey", 12);
                recordingSettings.put("AVSampleRateKey", 44100);
                return recordingSettings;
            // Any other preset name gives null, so callers must handle a null map.
            default:
                return null;
        }
    }

    public String getShortSpeechInstruction() {
        return instance.stringValueWithPropertyName("c_short_speech_instruction");
    }

    public String getSpeechInstruction() {
        return instance.stringValueWithPropertyName("c_speech_instruction");
    }

    /**
     * Always returns true and reads no property of the instance.
     */
    public boolean getCheckAudioLevel() {
        return true;
    }
}
