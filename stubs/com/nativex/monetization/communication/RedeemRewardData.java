// Stand-in for the NativeX SDK's redeemed reward data (not on Maven Central). This stand-in never
// redeems rewards, so none is ever made.
package com.nativex.monetization.communication;

public class RedeemRewardData {
}
