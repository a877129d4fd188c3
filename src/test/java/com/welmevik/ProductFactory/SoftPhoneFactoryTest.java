/*
 * Checks the product singleton: a product name, matched without regard to case, picks one of the
 * products or none, and getSoftPhone builds a product without changing the current one. It also
 * checks that a ProductIP value set through one product is read back by another. getInstance
 * returns one shared factory, so each test sets the current product itself before reading it.
 */
package com.welmevik.ProductFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftPhoneFactoryTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void namesPickTheProductIgnoringCaseAndAnUnknownNameLeavesNone() {
		SoftPhoneFactory factory = SoftPhoneFactory.getInstance();
		factory.setCurrentProduct("dralalin", context);
		assertTrue(factory.getCurrentProduct() instanceof BrandedPhone);
		assertEquals("STANDARD", factory.getCurrentProduct().getLoginType());
		factory.setCurrentProduct("MYSOFTPHONE", context);
		assertEquals("INDEPENDENT", factory.getCurrentProduct().getLoginType());
		assertTrue(factory.getCurrentProduct().hasConfigurationMenu());
		factory.setCurrentProduct("Sandals", context);
		assertEquals("Sandals", factory.getCurrentProduct().productName());
		// "Other" matches no product, so setCurrentProduct leaves the current product null rather
		// than keeping the Sandals one.
		factory.setCurrentProduct("Other", context);
		assertNull(factory.getCurrentProduct());
	}

	@Test
	public void getSoftPhoneBuildsANewProductAndKeepsTheCurrentOne() {
		SoftPhoneFactory factory = SoftPhoneFactory.getInstance();
		factory.setCurrentProduct("DralaLin", context);
		SoftPhone current = factory.getCurrentProduct();
		assertEquals("MySoftphone", factory.getSoftPhone("mysoftphone", context).productName());
		assertNull(factory.getSoftPhone("none", context));
		// Building "mysoftphone" and failing on "none" in between still leaves the same DralaLin
		// instance current.
		assertSame(current, factory.getCurrentProduct());
	}

	@Test
	public void theSoftswitchAddressIsTheProductIPSettingWhenSet() {
		SoftPhone phone = SoftPhoneFactory.getInstance().getSoftPhone("DralaLin", context);
		assertEquals("softswitch.example.com", phone.productIP());
		phone.setProductIP("127.0.0.1:8443");
		// The address set on the DralaLin instance comes back as the domain of a newly built
		// MySoftphone, so the value outlives the instance it was set on.
		assertEquals("127.0.0.1:8443", SoftPhoneFactory.getInstance().getSoftPhone("MySoftphone", context).productDomain());
	}
}
