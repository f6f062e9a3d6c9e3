package org.welvavio.base.mapping;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.mapping.LayerProvider.LayerOutputType;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class LayerAttributionService {
	private static final String IMAGERY_ATTR_GETTER_KEY = "imageryAttribution";
	private static final ILogger logger = LogFactory.getLogger(LayerAttributionService.class);
	/**
	 * Background alias to its getter key and output type; for example "printimagery" and "mbh"
	 * both ask the imagery getter for PRINT output. The static block wraps it read-only.
	 */
	private static final Map<String, List<Pair<String, LayerOutputType>>> ATTRIBUTION_DEPENDENCIES;

	static {
		Map<String, List<Pair<String, LayerOutputType>>> temp = new HashMap<>();
		temp.put("imagery", Collections.singletonList(new Pair<>(IMAGERY_ATTR_GETTER_KEY, LayerOutputType.STANDARD)));
		temp.put("printimagery", Collections.singletonList(new Pair<>(IMAGERY_ATTR_GETTER_KEY, LayerOutputType.PRINT)));
		temp.put("exportimagery", Collections.singletonList(new Pair<>(IMAGERY_ATTR_GETTER_KEY, LayerOutputType.EXPORT)));
		temp.put("mbh", Collections.singletonList(new Pair<>(IMAGERY_ATTR_GETTER_KEY, LayerOutputType.PRINT)));
		temp.put("exportmbh", Collections.singletonList(new Pair<>(IMAGERY_ATTR_GETTER_KEY, LayerOutputType.EXPORT)));

		ATTRIBUTION_DEPENDENCIES = Collections.unmodifiableMap(temp);
	}

	/**
	 * Getter key to getter, filled only in the constructor, so the imagery key is the only entry a
	 * lookup can find.
	 */
	private final Map<String, LayerAttributionGetter> layerAttributionGetters = new HashMap<>();

	@Inject
	public LayerAttributionService (LayerProvider layerProvider) {
		layerAttributionGetters.put(IMAGERY_ATTR_GETTER_KEY, layerProvider::getImageryAttributions);
	}

	// Collects attributions for backgrounds whose copyright is computed per request
	public Set<String> getDynamicLayerAttribution(String background, int[] perimeterIds, double[] bounds, boolean retina, boolean isPrinting) {
		MapSource mapSource = RuntimeProperties.getMapSourceByAlias(background);
		if (!mapSource.getDynamicCopyright()) {
			return null;
		}
		List<Pair<String, LayerOutputType>> attrGetters = ATTRIBUTION_DEPENDENCIES.get(background);
		if (attrGetters == null) {
			return null;
		}
		Set<String> attributions = new HashSet<>();
		for (Pair<String, LayerOutputType> attrGetter : attrGetters) {
			// A key with no registered getter is logged and skipped, so the result can be an empty
			// set.
			final LayerAttributionGetter layerAttributionGetter = layerAttributionGetters.get(attrGetter.getFirst());
			if (layerAttributionGetter != null) {
				attributions.addAll(layerAttributionGetter.getAttributions(attrGetter.getSecond(), perimeterIds, bounds, retina, isPrinting));
			} else {
				logger.e("Attempted to access invalid layerAttributionGetter " + attrGetter.getFirst());
			}
		}
		return attributions;
	}

	/**
	 * A single abstract method, so a method reference with this parameter list can serve as a
	 * getter.
	 */
	private interface LayerAttributionGetter {
		Set<String> getAttributions(LayerOutputType type, int[] perimeterIds, double[] bounds, boolean retina, boolean isPrinting);
	}
}
