package kr.evmeza.santa.network.data.req;

/*
 * 광고 요청 시 필요한 Parameter 정의
 */
public class AdReqData extends BaseAdReqData {

}
