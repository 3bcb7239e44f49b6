/*
 * Exposes a project group, as a Named, through getProjectGroup.
 */
package com.torberel.client;

import com.torberel.client.group.Named;

public interface ProjectGroupProvider
{
	Named getProjectGroup();
}
