/*
 * Follows a new order from the pay screen to the payment web page and back. The page URL carries
 * the order number and the session cookie is set for it. The server's callback URL closes the
 * page, and the result dialog leads to an unpaid detail screen with a continue-pay button. A
 * second test checks the ticket count on the pay screen and the auto-cancel value it quotes.
 */
package com.galnelor.iticketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Pay, the payment page and the pay result. */
public class PayTest extends AppTest {

    @Test
    public void payPageThenUnpaidDetail() throws Exception {
        TicketPayActivity pay = buy(1, 0);
        String orderNo = ITicketNetApplication.ticketOrder.orderNo;
        click(pay, R.id.btnTicketPaySubmit);
        TicketPayWebActivity web = next(pay, TicketPayWebActivity.class);

        WebView page = (WebView) web.findViewById(R.id.wvTicketPay);
        String url = Configuration.getBaseURL() + "BusTicketTrade.go?method=alipayTrady&isAndroid=true&orderId=" + orderNo;
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // The session id is put in the WebView's CookieManager, so the payment page loads as the
        // logged-in member.
        assertTrue(CookieManager.getInstance().getCookie(url)
                .contains("JSESSIONID=" + ITicketNetApplication.session.sessionid));
        // Passing the callback URL to the page's WebViewClient acts as following the page's return
        // link; intercepting it closes the web screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                Configuration.getBaseURL() + "servlet/CallBack?orderId=" + orderNo);
        assertTrue(web.isFinishing());

        Dialog result = null;
        // Several dialogs may have been shown, so the last PayResultDialog among them is taken.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            result = shown instanceof TicketPayActivity.PayResultDialog ? shown : result;
        }
        result.findViewById(R.id.btnOrderDetail).performClick();
        MyOrderDetailActivity detail = next(pay, MyOrderDetailActivity.class);
        // No payment reached the server, so the order is still status 0 and the detail screen
        // offers to continue paying.
        assertEquals("0", ITicketNetApplication.ticketOrder.status);
        assertEquals("该订单未收到网银的支付信息, 请核查是否已经支付", text(detail, R.id.tvOrderInfo));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnContiuePay).getVisibility());
        click(detail, R.id.btnContiuePay);
        next(detail, TicketPayActivity.class);
    }

    @Test
    public void countAndCostWithChildTickets() throws Exception {
        TicketPayActivity pay = buy(2, 1);
        // Two full tickets and one child ticket make the count of 3 shown before the total.
        assertTrue(text(pay, R.id.tvTicketPayInfo).endsWith("欲购票数：3 总金额：136.5"));
        // Whatever value autoUnOrder holds, it appears in the declaration text.
        assertTrue(text(pay, R.id.tvTicketPayDelare).contains(String.valueOf(ITicketNetApplication.autoUnOrder)));
    }
}
