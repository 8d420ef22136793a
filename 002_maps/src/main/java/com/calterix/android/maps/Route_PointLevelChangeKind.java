package com.calterix.android.maps;

/**
 * The level change at a route point, from the attribute level-change-kind="UP|DOWN".
 */
public enum Route_PointLevelChangeKind
{
	None, Up, Down
}
