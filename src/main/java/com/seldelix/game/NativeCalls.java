/*
 * Callbacks with integer arguments for ads, purchase restore and buying.
 */
package com.seldelix.game;

public interface NativeCalls {

	public void showAD(int buy);

	public void restorePurchase(int num);

	public void sendBuy(int price);

}
