package melrorix.sowon.com.melrorix_srs_ocr.Util;

import r0.a_2;

/**
 * Empty subclass, so all behaviour comes from its parent class.
 */
public class FutureStudioAppGlideModule extends a_2 {
}
