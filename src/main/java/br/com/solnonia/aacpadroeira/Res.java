/*
 * Wraps the app's Resources so that color lookups for the entries named colorPrimary and
 * colorPrimaryDark return a fixed pair chosen by COR_SELECIONADA. Both getColor overloads end in
 * the two-argument method. Any other resource, or a scheme number outside 1 to 10, goes to the
 * framework lookup for the running API level.
 */
package br.com.solnonia.aacpadroeira;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

public class Res extends Resources
{
    // Esquema de cores usado para colorPrimary e colorPrimaryDark (1 a 10)
    private int COR_SELECIONADA =  1;


    /**
     * Builds on the same assets, display metrics and configuration as the given Resources, so
     * every non-color lookup behaves as it does there.
     */
    public Res(Resources r)
    {
        super(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration());
    }

    /**
     * Forwards with a null theme so that both overloads share the same override logic.
     */
    @Override
    @SuppressWarnings("deprecation")
    public int getColor(int resourceId) throws Resources.NotFoundException
    {
        return getColor(resourceId, null);
    }

    @Override
    public int getColor(int resourceId, Theme theme)
            throws Resources.NotFoundException
    {
        // Matches on the entry name, not the id, so a resource of that name from any package is
        // also replaced; an unknown id throws NotFoundException here.
        switch (getResourceEntryName(resourceId))
        {
            case "colorPrimary":
                // With COR_SELECIONADA at its value of 1, colorPrimary resolves to the first value
                // and colorPrimaryDark to opaque black.
                switch (COR_SELECIONADA)
                {
                    case 1:
                        return Color.parseColor("#FFB4B5BC");
                    case 2:
                        return Color.parseColor("#FF94EAFC");
                    case 3:
                        return Color.parseColor("#FF99FFB3");
                    case 4:
                        return Color.parseColor("#FFFF6A6A");
                    case 5:
                        return Color.parseColor("#FFFFBFFF");
                    case 6:
                        return Color.parseColor("#FFFFDFBF");
                    case 7:
                        return Color.parseColor("#FFF79B51");
                    case 8:
                        return Color.parseColor("#FFECECFB");
                    case 9:
                        return Color.parseColor("#FFEEE6FF");
                    case 10:
                        return Color.parseColor("#FFFFFFFF");
                    default:
                        // The themed overload only exists from API 23 (M), so older devices must
                        // use the deprecated one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            return super.getColor(resourceId, theme);
                        } else {
                            return super.getColor(resourceId);
                        }
                    }
            // No break is needed, because every branch of the inner switch returns.
            case "colorPrimaryDark":
                switch (COR_SELECIONADA) {
                    case 1:
                        return Color.parseColor("#FF000000");
                    case 2:
                        return Color.parseColor("#FF0C059F");
                    case 3:
                        return Color.parseColor("#FF007A0D");
                    case 4:
                        return Color.parseColor("#FFB80E0E");
                    case 5:
                        return Color.parseColor("#FFB80DA1");
                    case 6:
                        return Color.parseColor("#FFE56B0C");
                    case 7:
                        return Color.parseColor("#FF401000");
                    case 8:
                        return Color.parseColor("#FF585858");
                    case 9:
                        return Color.parseColor("#FF40019A");
                    case 10:
                        return Color.parseColor("#FF000000");
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            return super.getColor(resourceId, theme);
                        } else {
                            return super.getColor(resourceId);
                        }
                }
            // Colors with any other entry name are never altered.
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    return super.getColor(resourceId, theme);
                else
                    return super.getColor(resourceId);
        }
    }
}
