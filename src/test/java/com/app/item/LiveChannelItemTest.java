package com.app.item;

import static org.junit.Assert.assertEquals;

import com.app.util.Constant;
import com.app.util.LiveEpgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveChannelItemTest {

    @Test
    public void serverSetting() {
        assertEquals("http://127.0.0.1:" + System.getProperty("stub.port") + "/api/v1/home", Constant.HOME_URL);
    }
}
