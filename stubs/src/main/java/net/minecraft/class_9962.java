// Part of the stand-in host: stands in for Minecraft PostEffectPipeline: a post-effect chain's internal targets and passes, as data.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public record class_9962(Map<class_2960, class_9966> comp_3003, List<class_9967> comp_3004) {
    /** An internal render target. */
    public record class_9966(Optional<Integer> comp_3005, Optional<Integer> comp_3006, boolean comp_3007, int comp_3008) {
    }

    /** A pass: its shaders, the targets it samples, the target it writes, and its uniform values. */
    public record class_9967(class_2960 comp_3009, class_2960 comp_3010, List<class_9968> comp_3011, class_2960 comp_3012,
            Map<String, List<class_11287>> comp_3013) {
    }

    /** A target sampled by a pass. */
    public record class_9968(String comp_3014, class_2960 comp_3015, boolean comp_3016, boolean comp_3017) {
    }
}
