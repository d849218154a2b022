package kr.evmeza.santa.ads;

/**
 * Has a single method, so a lambda can be passed where this is expected.
 */
public interface OnClickInterceptor {
    boolean onClickInterceptor(String url); // 클릭에 대한 interceptor 처리 지원, 이동 불가 광고 예외 처리에 사용, true 면 동작 함. false 면 중단
}
