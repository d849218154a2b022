package kr.evmeza.santa.ads;

import kr.evmeza.santa.NoAdCode;

/**
 * Callbacks for one ad's lifecycle; onNoAd takes the reason code instead of onLoad.
 */
public interface OnAdListener {

    void onLoad(); // 데이터 load 완료

    void onShow(); // full 형의 해당 광고형이 show 됐을 때

    void onClick(); // 광고 클릭 됨

    void onNoAd(NoAdCode code); // 광고 없음

}
