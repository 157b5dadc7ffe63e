/*
 * Marker interface that adds no members to ListItem; implementing it only tags a type.
 */
package com.zallevia.mpclient.list;

import com.zallevia.general.ListItem;

public interface ListAdapterEntry extends ListItem {
}
