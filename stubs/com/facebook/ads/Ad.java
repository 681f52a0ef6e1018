// Stand-in for the Facebook Audience Network SDK's Ad type: what an ad listener's callbacks name.
package com.facebook.ads;

public interface Ad {
}
