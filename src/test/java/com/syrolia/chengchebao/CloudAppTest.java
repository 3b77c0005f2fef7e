package com.syrolia.chengchebao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.syrolia.ui.base.CloudApp;

/** The application the manifest names starts, makes its data folders and reads its own version. */
@RunWith(RobolectricTestRunner.class)
public class CloudAppTest {
	@Test
	public void applicationStartsWithDataFoldersAndVersion() {
		CloudApp app = (CloudApp) CloudApp.getContext();
		assertTrue(new File(CloudApp.getThumbDir()).isDirectory());
		assertTrue(new File(CloudApp.getTempDir()).isDirectory());
		assertEquals(CloudApp.CLIENT_SOFTWARE + "1.0", app.getClientSoftwareName());
	}
}
