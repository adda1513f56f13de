/*
 * Holds one static slot per fallback ad network, fifteen in all, and forwards activity create,
 * resume and pause to each slot that is set, in slot order. As the FallbackListener it moves a
 * static fallbackIndex to pick the next network to show in a container. resetFallbackIndex puts
 * the index back to 0, and each showNextFallbackNetwork call moves it forward before searching.
 * Because every field is static, all instances share one index and one set of networks.
 */
package app.music.classic;

import android.app.Activity;
import android.view.View;

/**
 * The instance methods meet the FallbackListener contract but read and write only static fields.
 */
public final class AdNetworkChain implements FallbackListener {
    /**
     * The last index handed out by showNextFallbackNetwork. A search starts one past it, so 0
     * means the next search begins at 1.
     */
    private static int fallbackIndex = 0;
    /**
     * Only fallbackNetworkSeven is assigned in this class, lazily during a search. The other slots
     * start null, and every null check passes them over.
     */
    private static FirstFallbackNetwork fallbackNetworkOne;
    private static SecondFallbackNetwork fallbackNetworkTwo;
    private static ThirdFallbackNetwork fallbackNetworkThree;
    private static FourthFallbackNetwork fallbackNetworkFour;
    /**
     * The Disabled types in slots five, nine, eleven, thirteen and fourteen decline every show
     * call and report themselves unavailable.
     */
    private static DisabledBannerNetwork fallbackNetworkFive;
    private static SixthFallbackNetwork fallbackNetworkSix;
    private static LeadBoltNetwork fallbackNetworkSeven;
    private static EighthFallbackNetwork fallbackNetworkEight;
    private static DisabledVideoNetwork fallbackNetworkNine;
    private static TenthFallbackNetwork fallbackNetworkTen;
    private static DisabledRewardNetwork fallbackNetworkEleven;
    private static TwelfthFallbackNetwork fallbackNetworkTwelve;
    private static DisabledNativeNetwork fallbackNetworkThirteen;
    private static DisabledInterstitialNetwork fallbackNetworkFourteen;
    private static FifteenthFallbackNetwork fallbackNetworkFifteen;
    /**
     * The highest index the search reaches before giving up.
     */
    private static final int maxFallbackIndex = 9;
    /**
     * This flag is part of the search's skip test: while it is false, every index is skipped.
     */
    private static final boolean testMode = false;
    private static final boolean debugMode = false;
    private static int slot1 = -1;
    private static int slot2 = -1;
    private static int slot3 = -1;
    private static int slot4 = -1;
    private static int slot5 = -1;
    private static int slot6 = -1;
    private static int slot7 = 0;
    private static int slot8 = -1;
    private static int slot9 = -1;
    private static int slot10 = -1;
    private static int slot11 = -1;
    private static int slot12 = -1;
    private static int slot13 = -1;
    private static int slot14 = -1;
    private static int slot15 = -1;
    private static int slot16 = -1;
    private static int slot17 = -1;
    private static int slot18 = -1;
    private static int slot19 = -1;
    private static int slot20 = -1;
    private static int slot21 = -1;
    private static int slot22 = -1;
    private static int slot23 = -1;
    private static int slot24 = -1;
    private static int slot25 = -1;
    private static int slot26 = -1;
    private static int slot27 = -1;
    private static int slot28 = -1;
    private static int slot29 = -1;
    private static int slot30 = -1;
    private static boolean fallbackPending = false;

    static void notifyCreate(Activity activity) {
        // Each slot is read once into a local, so the null check and the call use the same
        // reference. Slots are notified in order from one to fifteen.
        AdNetwork n1 = fallbackNetworkOne;
        if (n1 != null) n1.notifyCreate(activity);
        AdNetwork n2 = fallbackNetworkTwo;
        if (n2 != null) n2.notifyCreate(activity);
        AdNetwork n3 = fallbackNetworkThree;
        if (n3 != null) n3.notifyCreate(activity);
        AdNetwork n4 = fallbackNetworkFour;
        if (n4 != null) n4.notifyCreate(activity);
        AdNetwork n5 = fallbackNetworkFive;
        if (n5 != null) n5.notifyCreate(activity);
        AdNetwork n6 = fallbackNetworkSix;
        if (n6 != null) n6.notifyCreate(activity);
        AdNetwork n7 = fallbackNetworkSeven;
        if (n7 != null) n7.notifyCreate(activity);
        AdNetwork n8 = fallbackNetworkEight;
        if (n8 != null) n8.notifyCreate(activity);
        AdNetwork n9 = fallbackNetworkNine;
        if (n9 != null) n9.notifyCreate(activity);
        AdNetwork n10 = fallbackNetworkTen;
        if (n10 != null) n10.notifyCreate(activity);
        AdNetwork n11 = fallbackNetworkEleven;
        if (n11 != null) n11.notifyCreate(activity);
        AdNetwork n12 = fallbackNetworkTwelve;
        if (n12 != null) n12.notifyCreate(activity);
        AdNetwork n13 = fallbackNetworkThirteen;
        if (n13 != null) n13.notifyCreate(activity);
        AdNetwork n14 = fallbackNetworkFourteen;
        if (n14 != null) n14.notifyCreate(activity);
        AdNetwork n15 = fallbackNetworkFifteen;
        if (n15 != null) n15.notifyCreate(activity);
    }

    static void peekNetworks() {
        if (fallbackNetworkOne != null) {
            AdNetwork network = fallbackNetworkOne;
        }
        if (fallbackNetworkTwo != null) {
            AdNetwork network = fallbackNetworkTwo;
        }
        if (fallbackNetworkThree != null) {
            AdNetwork network = fallbackNetworkThree;
        }
        if (fallbackNetworkFour != null) {
            AdNetwork network = fallbackNetworkFour;
        }
        if (fallbackNetworkFive != null) {
            AdNetwork network = fallbackNetworkFive;
        }
        if (fallbackNetworkSix != null) {
            AdNetwork network = fallbackNetworkSix;
        }
        if (fallbackNetworkSeven != null) {
            AdNetwork network = fallbackNetworkSeven;
        }
        if (fallbackNetworkEight != null) {
            AdNetwork network = fallbackNetworkEight;
        }
        if (fallbackNetworkNine != null) {
            AdNetwork network = fallbackNetworkNine;
        }
        if (fallbackNetworkTen != null) {
            AdNetwork network = fallbackNetworkTen;
        }
        if (fallbackNetworkEleven != null) {
            AdNetwork network = fallbackNetworkEleven;
        }
        if (fallbackNetworkTwelve != null) {
            AdNetwork network = fallbackNetworkTwelve;
        }
        if (fallbackNetworkThirteen != null) {
            AdNetwork network = fallbackNetworkThirteen;
        }
        if (fallbackNetworkFourteen != null) {
            AdNetwork network = fallbackNetworkFourteen;
        }
        if (fallbackNetworkFifteen != null) {
            AdNetwork network = fallbackNetworkFifteen;
        }
    }

    static void notifyResume(Activity activity) {
        // Resume is forwarded in the same order and with the same single-read pattern as
        // notifyCreate.
        AdNetwork n1 = fallbackNetworkOne;
        if (n1 != null) n1.notifyResume(activity);
        AdNetwork n2 = fallbackNetworkTwo;
        if (n2 != null) n2.notifyResume(activity);
        AdNetwork n3 = fallbackNetworkThree;
        if (n3 != null) n3.notifyResume(activity);
        AdNetwork n4 = fallbackNetworkFour;
        if (n4 != null) n4.notifyResume(activity);
        AdNetwork n5 = fallbackNetworkFive;
        if (n5 != null) n5.notifyResume(activity);
        AdNetwork n6 = fallbackNetworkSix;
        if (n6 != null) n6.notifyResume(activity);
        AdNetwork n7 = fallbackNetworkSeven;
        if (n7 != null) n7.notifyResume(activity);
        AdNetwork n8 = fallbackNetworkEight;
        if (n8 != null) n8.notifyResume(activity);
        AdNetwork n9 = fallbackNetworkNine;
        if (n9 != null) n9.notifyResume(activity);
        AdNetwork n10 = fallbackNetworkTen;
        if (n10 != null) n10.notifyResume(activity);
        AdNetwork n11 = fallbackNetworkEleven;
        if (n11 != null) n11.notifyResume(activity);
        AdNetwork n12 = fallbackNetworkTwelve;
        if (n12 != null) n12.notifyResume(activity);
        AdNetwork n13 = fallbackNetworkThirteen;
        if (n13 != null) n13.notifyResume(activity);
        AdNetwork n14 = fallbackNetworkFourteen;
        if (n14 != null) n14.notifyResume(activity);
        AdNetwork n15 = fallbackNetworkFifteen;
        if (n15 != null) n15.notifyResume(activity);
    }

    static void peekNetworksAgain() {
        if (fallbackNetworkOne != null) {
            AdNetwork network = fallbackNetworkOne;
        }
        if (fallbackNetworkTwo != null) {
            AdNetwork network = fallbackNetworkTwo;
        }
        if (fallbackNetworkThree != null) {
            AdNetwork network = fallbackNetworkThree;
        }
        if (fallbackNetworkFour != null) {
            AdNetwork network = fallbackNetworkFour;
        }
        if (fallbackNetworkFive != null) {
            AdNetwork network = fallbackNetworkFive;
        }
        if (fallbackNetworkSix != null) {
            AdNetwork network = fallbackNetworkSix;
        }
        if (fallbackNetworkSeven != null) {
            AdNetwork network = fallbackNetworkSeven;
        }
        if (fallbackNetworkEight != null) {
            AdNetwork network = fallbackNetworkEight;
        }
        if (fallbackNetworkNine != null) {
            AdNetwork network = fallbackNetworkNine;
        }
        if (fallbackNetworkTen != null) {
            AdNetwork network = fallbackNetworkTen;
        }
        if (fallbackNetworkEleven != null) {
            AdNetwork network = fallbackNetworkEleven;
        }
        if (fallbackNetworkTwelve != null) {
            AdNetwork network = fallbackNetworkTwelve;
        }
        if (fallbackNetworkThirteen != null) {
            AdNetwork network = fallbackNetworkThirteen;
        }
        if (fallbackNetworkFourteen != null) {
            AdNetwork network = fallbackNetworkFourteen;
        }
        if (fallbackNetworkFifteen != null) {
            AdNetwork network = fallbackNetworkFifteen;
        }
    }

    static void notifyPause(Activity activity) {
        // Pause is forwarded in the same slot order as create and resume.
        AdNetwork n1 = fallbackNetworkOne;
        if (n1 != null) n1.notifyPause(activity);
        AdNetwork n2 = fallbackNetworkTwo;
        if (n2 != null) n2.notifyPause(activity);
        AdNetwork n3 = fallbackNetworkThree;
        if (n3 != null) n3.notifyPause(activity);
        AdNetwork n4 = fallbackNetworkFour;
        if (n4 != null) n4.notifyPause(activity);
        AdNetwork n5 = fallbackNetworkFive;
        if (n5 != null) n5.notifyPause(activity);
        AdNetwork n6 = fallbackNetworkSix;
        if (n6 != null) n6.notifyPause(activity);
        AdNetwork n7 = fallbackNetworkSeven;
        if (n7 != null) n7.notifyPause(activity);
        AdNetwork n8 = fallbackNetworkEight;
        if (n8 != null) n8.notifyPause(activity);
        AdNetwork n9 = fallbackNetworkNine;
        if (n9 != null) n9.notifyPause(activity);
        AdNetwork n10 = fallbackNetworkTen;
        if (n10 != null) n10.notifyPause(activity);
        AdNetwork n11 = fallbackNetworkEleven;
        if (n11 != null) n11.notifyPause(activity);
        AdNetwork n12 = fallbackNetworkTwelve;
        if (n12 != null) n12.notifyPause(activity);
        AdNetwork n13 = fallbackNetworkThirteen;
        if (n13 != null) n13.notifyPause(activity);
        AdNetwork n14 = fallbackNetworkFourteen;
        if (n14 != null) n14.notifyPause(activity);
        AdNetwork n15 = fallbackNetworkFifteen;
        if (n15 != null) n15.notifyPause(activity);
    }

    static void notifyDestroy() {
    }

    @Override
    public final void resetFallbackIndex() {
        String resetMessage = "resetting mCurrentFallbackIndex from " + fallbackIndex + " to " + 0;
        // After a reset, the next showNextFallbackNetwork starts its search at index 1.
        fallbackIndex = 0;
    }

    @Override
    public final void showNextFallbackNetwork(Activity activity, View container) {
        // A null container ends the call at once, and the index is not advanced.
        if (container != null) {
            AdNetwork target;
            String indexMessage = "getNextFallbackNetwork - mCurrentFallbackIndex is: " + fallbackIndex;
            String startMessage = "getNextFallbackNetwork starting from: " + (fallbackIndex + 1);
            // The index is stored as soon as it is bumped, so a search that finds nothing still
            // moves it forward by exactly one. From 3 it is saved as 4, then i runs from 4 to 10
            // and stops because 10 exceeds the limit, and the index stays 4.
            int i = fallbackIndex + 1;
            fallbackIndex = i;
            while (true) {
                if (i > maxFallbackIndex) {
                    target = null;
                    break;
                }
                // An index is taken only when testMode is true and i equals -1; any other index is
                // stepped over.
                if (!testMode || i != -1) {
                    i++;
                    continue;
                }
                // A chosen index is written back so the next search starts after it.
                // fallbackNetworkSeven is created on first use and kept for later searches.
                fallbackIndex = i;
                if (fallbackNetworkSeven == null) {
                    fallbackNetworkSeven = new LeadBoltNetwork();
                }
                target = fallbackNetworkSeven;
                String chooseMessage = "chose LeadBolt, index: " + i;
                break;
            }
            if (target != null) {
                // The chosen network gets this chain in its chain field and is marked chained
                // before it is shown.
                target.chain = this;
                target.chained = true;
            }
            if (target != null) {
                // The ad view is looked up inside container by the network's id. If no view is
                // found, nothing is shown, yet the index has already moved.
                View adView = ViewFinder.findView(container, target.getNetworkId());
                if (adView != null) {
                    target.showIn(activity, adView);
                }
            }
        }
    }
}
