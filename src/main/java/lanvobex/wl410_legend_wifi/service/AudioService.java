package lanvobex.wl410_legend_wifi.service;

/**
 * Only the type of GlobalVariables.mAudioService: nothing in this version creates or calls it.
 */
public class AudioService {
}
