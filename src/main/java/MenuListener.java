/**
 * Callback through which a menu box reports that an item was chosen.
 */
public abstract interface MenuListener
{
    public abstract void onMenuAction(MenuBox menu);
}
