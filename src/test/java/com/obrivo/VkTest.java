/*
 * Tests of the VK bridge. "vk" steps set the user the sign-in screen answers with and that user's
 * friends, and Host answers the login activity started for result. They check install detection on
 * activity recreate and the login outcomes, including a repeated login and no network. They also
 * check sign-out, group membership, the friends list and friend requests, each as the game message
 * printed.
 */
package com.obrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.obrivo.external.Vkontakte;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VkTest
{
	Host host;

	@Before
	public void Launch() throws Exception
	{
		host = new Host(null);
		host.Launch();
	}

	void Login() throws Exception
	{
		// Signs in as user 42 with friends 7 and 9, then clears the output so tests index from
		// their next step.
		host.Step("vk 42 7 9");
		host.Step("_NATIVE_vkLogin");
		host.out.clear();
	}

	@Test
	public void UserStateComesFromTheDevice() throws Exception
	{
		// Installing a package named com.vkontakte.android and recreating the activity turns
		// GameInstalledFromVK on.
		assertFalse(Vkontakte.GameInstalledFromVK);
		PackageInfo vk = new PackageInfo();
		vk.packageName = "com.vkontakte.android";
		shadowOf(host.app.getPackageManager()).installPackage(vk);
		host.controller.recreate();
		host.Settle();
		assertTrue(Vkontakte.GameInstalledFromVK);
	}

	@Test
	public void LoginSendsTheUserIdOrAnError() throws Exception
	{
		host.Step("vk 42 7 9");
		host.Step("_NATIVE_vkLogin");
		assertTrue(host.out.contains("unity: NativeManager _OnNative_vkUserId 42"));
		host.out.clear();
		// The second login, with the screen now set to 43, still reports 42, at index 2.
		host.Step("vk 43");
		host.Step("_NATIVE_vkLogin");
		assertEquals("unity: NativeManager _OnNative_vkUserId 42", host.out.get(2));
		host.Step("_NATIVE_vkExit");
		host.out.clear();
		// With no active network, the next login sends an error instead of a user id.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.Step("_NATIVE_vkLogin");
		assertEquals("unity: NativeManager _OnNative_vkCallback error", host.out.get(1));
	}

	@Test
	public void CancelledLoginSendsAnError() throws Exception
	{
		// With no vk step, NewProcess has left the screen's user null, and login sends an error.
		host.Step("_NATIVE_vkLogin");
		assertTrue(host.out.contains("unity: NativeManager _OnNative_vkCallback error"));
	}

	@Test
	public void LoginKeepsTheApiOnHttps() throws Exception
	{
		// Called directly so the for-result intent stays queued; through Step, AnswerForResult
		// would take it first.
		GameInterface._NATIVE_vkLogin();
		Intent login = shadowOf(host.controller.get()).getNextStartedActivityForResult().intent;
		// The login scope list must not contain "nohttps".
		assertFalse(Arrays.asList(login.getStringArrayExtra("scope")).contains("nohttps"));
	}

	@Test
	public void IsLoginedOnceSignedIn() throws Exception
	{
		host.Step("_NATIVE_vkIsLogined");
		assertEquals("_NATIVE_vkIsLogined returned: false", host.out.get(1));
		Login();
		host.Step("_NATIVE_vkIsLogined");
		assertEquals("_NATIVE_vkIsLogined returned: true", host.out.get(1));
	}

	@Test
	public void ExitSignsOutAndTheTrackerSendsAnError() throws Exception
	{
		Login();
		host.Step("_NATIVE_vkExit");
		host.Step("_NATIVE_vkIsLogined");
		// Exit itself sends an error callback, and the login check then returns false.
		assertEquals("[> _NATIVE_vkExit, unity: NativeManager _OnNative_vkCallback error, > _NATIVE_vkIsLogined, "
				+ "_NATIVE_vkIsLogined returned: false]", host.out.toString());
	}

	@Test
	public void GroupMembershipIsOneForAJoinedGroupElseZero() throws Exception
	{
		Login();
		host.Step("_NATIVE_vkJoinGroup 100");
		host.Step("_NATIVE_vkCheckGroupMembership 100");
		host.Step("_NATIVE_vkCheckGroupMembership 200");
		host.Step("_NATIVE_vkExit");
		host.Step("_NATIVE_vkCheckGroupMembership 100");
		// A joined group gives 1, another group gives 0, and after exit the joined group gives 0;
		// the join prints nothing.
		assertEquals("[> _NATIVE_vkJoinGroup 100, > _NATIVE_vkCheckGroupMembership 100, unity: NativeManager _OnNative_vkGroupMembership 1, "
				+ "> _NATIVE_vkCheckGroupMembership 200, unity: NativeManager _OnNative_vkGroupMembership 0, > _NATIVE_vkExit, "
				+ "unity: NativeManager _OnNative_vkCallback error, > _NATIVE_vkCheckGroupMembership 100, "
				+ "unity: NativeManager _OnNative_vkGroupMembership 0]", host.out.toString());
	}

	@Test
	public void FriendsListIsTheResponseOrEmpty() throws Exception
	{
		host.Step("_NATIVE_vkRequestFriendsList invite");
		// Before login the message ends after its space, with nothing sent.
		assertEquals("unity: NativeManager _OnNative_vkRequestFriendList ", host.out.get(1));
		Login();
		host.Step("_NATIVE_vkRequestFriendsList invite");
		// After login it carries the JSON for friends 7 and 9 from the vk step.
		assertEquals("unity: NativeManager _OnNative_vkRequestFriendList {\"count\":2,\"items\":[7,9]}", host.out.get(1));
	}

	@Test
	public void FriendRequestIsOneOrZero() throws Exception
	{
		// A friend request gives 0 before login and 1 after.
		host.Step("_NATIVE_vkRequestFriend 7 Hi invite");
		assertEquals("unity: NativeManager _OnNative_vkRequestFriendResult 0", host.out.get(1));
		Login();
		host.Step("_NATIVE_vkRequestFriend 7 \"Join me\" invite");
		assertEquals("unity: NativeManager _OnNative_vkRequestFriendResult 1", host.out.get(1));
	}
}
