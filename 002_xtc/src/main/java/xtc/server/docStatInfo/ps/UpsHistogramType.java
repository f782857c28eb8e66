package xtc.server.docStatInfo.ps;

/**
 * <p>Describes the kind of histogram that should be used
 * with UPS subtrees.</p>
 *
 */
public enum UpsHistogramType {
	/**
	 * Names are matched with the lower-cased "histogram" parameter, so renaming breaks it.
	 */
	nil,
	end_biased,
	equi_height,
	end_biased_lbd,
	equi_width,
	biased_eh;
}
