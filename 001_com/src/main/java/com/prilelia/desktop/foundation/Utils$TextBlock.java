package com.prilelia.desktop.foundation;

import org.jetbrains.annotations.NotNull;

final class Utils$TextBlock implements Comparable {

	public int start;
	public int end;
	public Utils$TextBlock$Type type;
	
	public Utils$TextBlock(int start, int end, Utils$TextBlock$Type type) {
		this.start = start;
		this.end = end;
		this.type = type;
	}

	@Override
	public int compareTo(@NotNull Object o) {
		Utils$TextBlock tb = (Utils$TextBlock) o;
		return Integer.compare(this.start, tb.start);
	}
}
