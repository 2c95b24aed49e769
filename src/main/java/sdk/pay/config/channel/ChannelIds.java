package sdk.pay.config.channel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Channel ids with a special place in the channel list: the carrier (SMS and HPay) channels, the
 * promoted ones and the one highlighted.
 */
public final class ChannelIds {
    public static final Set<Integer> CARRIER_IDS = new HashSet<Integer>(Arrays.asList(79, 80, 116, 117, 118));
    /**
     * Both promoted sets start empty and are mutable shared instances, so a change is seen by
     * every reader.
     */
    public static final Set<Integer> PROMOTED_IDS = new HashSet<Integer>();
    public static final Set<Integer> PROMOTED_EXTRA_IDS = new HashSet<Integer>();
    public static final int HIGHLIGHT_ID = -1;

    private ChannelIds() {
    }
}
