package com.appharbr.sdk.engine.features.samplead;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import p.haeg.w.AdParams;

/** Keeps the sample saved for each ad id, so that each ad is sampled once. */
public class SampleAdDataHandler {

    private static final SampleAdDataHandler INSTANCE = new SampleAdDataHandler();

    private final Map<String, AdParams> samples = Collections.synchronizedMap(new HashMap<>());

    public static SampleAdDataHandler getInstance() {
        return INSTANCE;
    }

    /** True while no sample is saved for the params' ad id. */
    public boolean shouldSendSample(AdParams adParams) {
        return !samples.containsKey(adParams.getAdId());
    }

    public void saveOrUpdateSample(AdParams adParams) {
        samples.put(adParams.getAdId(), adParams);
    }
}
