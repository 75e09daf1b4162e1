/*
 * Contract a host app implements to receive each decoded QR code string.
 */
package com.ixlafen.qrcode.service;

/** IQRCodeService
 * 
 * QRCode服务接口，由业务系统实现
 */

public interface IQRCodeService {
	public enum HandleQRCodeResult {
		SUCCESS, FAILED
	};

	public abstract void handleQRCode(String qrCode);

}
