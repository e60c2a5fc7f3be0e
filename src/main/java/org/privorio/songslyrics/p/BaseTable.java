/*
 * Empty abstract superclass that FavoritesTable and HistoryTable extend; it declares no members.
 */
package org.privorio.songslyrics.p;

public abstract class BaseTable
{
}
