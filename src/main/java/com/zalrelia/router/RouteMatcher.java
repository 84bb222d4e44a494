/*
 * Decides whether a source and destination address pair satisfies a rule made of an optional
 * source pattern and an optional destination pattern. Each pattern is checked either as a prefix
 * or through Strings.matches. Matching ignores case unless setCaseSensitive(true) is called,
 * because the flag starts out false. The rule also carries a priority, which is only stored here.
 */
package com.zalrelia.router;

import com.zalrelia.Strings;

/** 路由匹配. */
public class RouteMatcher {

	/** 匹配的优先级. */
	private int		priority;

	/** 匹配的源地址. */
	protected String 	source;
	protected boolean sourcePrefix;

	/** 匹配区分大小写. */
	private boolean caseSensitive;

	/** 匹配的目的地址. */
	protected String 	destination;
	protected boolean destinationPrefix;

	/** constructor. */
	public RouteMatcher() {
		source = null;
		destination = null;
	}

	/** destructor. */
	public void finalize() {
		source = null;
		destination = null;
	}

	/** */
	public int getPriority() {
		return priority;
	}

	/** */
	public void setPriority(int priority_) {
		priority = priority_;
	}

	/** */
	public void setSource(String addr_) {
		source = addr_;
	}

	/** */
	public void setSourcePrefix(boolean prefix_) {
		sourcePrefix = prefix_;
	}

	/** */
	public void setCaseSensitive(boolean cs_) {
		caseSensitive = cs_;
	}

	/** */
	public void setDestination(String addr_) {
		destination = addr_;
	}

	/** */
	public void setDestinationPrefix(boolean prefix_) {
		destinationPrefix = prefix_;
	}

	/** 判断是否匹配 */
	public boolean matches(String source_, String destination_) {
		// When matching ignores case, the given source and destination and the stored patterns are
		// upper-cased, and the stored patterns stay upper-cased afterwards.
		if ( !caseSensitive) {
			if (source_ != null && source_.length() > 0)
				source_ = source_.toUpperCase();

			if (source != null && source.length() > 0)
				source = source.toUpperCase();

			if (destination_ != null && destination_.length() > 0)
				destination_ = destination_.toUpperCase();

			if (destination != null && destination.length() > 0)
				destination = destination.toUpperCase();
		}

		// A null or empty pattern places no constraint on that address.
		if (source != null && source.length() > 0) {
			if (sourcePrefix) {
				// In prefix mode a null source passes; the pattern "ABC" accepts "ABCD" but not
				// "XABC".
				if (source_ != null && ! source_.startsWith(source)) return false;
			} else if (! Strings.matches(source, source_, false)) {
				/* return outward when source was specified but doesnt match. */
				return false;
			}
		}

		if (destination != null && destination.length() > 0) {
			if (destinationPrefix) {
				if (destination_ != null && ! destination_.startsWith(destination)) return false;
			} else if ( ! Strings.matches(destination, destination_, false)) {
				return false;
			}
		}

		// Reached only when every pattern that was set accepted its address, so a rule with no
		// patterns matches everything.
		return true;
	}

}
