/*
 * Builds the SOAP request objects for the app's web service, one static factory per remote method.
 * Every factory delegates to request, which pairs the namespace setting with the method name, so
 * all requests share one namespace. The caller adds any properties to the returned object and
 * sends it; the service address is read elsewhere.
 */
package com.dortavel.android;

import org.ksoap2.serialization.SoapObject;

/**
 * One factory per web-service method: each returns the request for the SOAP method of its own
 * name. The namespace and the service address are settings, R.string.ws_namespace and
 * R.string.ws_url.
 */
public class Config {

	/**
	 * Builds a new SoapObject on every call, so properties one caller adds never show up in
	 * another caller's request. The namespace is read from resources at call time through
	 * DortaVelApp.mApp, which must already be set when the first request is built. The method
	 * argument, spelling included, is the SOAP method name that is sent.
	 */
	static SoapObject request(String method) {
		return new SoapObject(DortaVelApp.mApp.getString(R.string.ws_namespace), method);
	}

	/**
	 * Like every factory here, it returns a request with no properties yet; the caller adds
	 * whatever the method takes.
	 */
	public static SoapObject getCrmCount() {
		return request("getCrmCount");
	}

	public static SoapObject getDatawarehouseAreafix() {
		return request("getDatawarehouseAreafix");
	}

	public static SoapObject getDatawarehouseDrangonTiger() {
		return request("getDatawarehouseDrangonTiger");
	}

	public static SoapObject getDatawarehouseRanking() {
		return request("getDatawarehouseRanking");
	}

	public static SoapObject getImageDetail() {
		return request("getImageDetail");
	}

	public static SoapObject getImageSummary() {
		return request("getImageSummary");
	}

	public static SoapObject getSzhomegoActiveList() {
		return request("getSzhomegoActiveList");
	}

	public static SoapObject get_advertisement() {
		return request("get_advertisement");
	}

	public static SoapObject get_agent_user_detail() {
		return request("get_agent_user_detail");
	}

	/**
	 * A different SOAP method from themeSetting; the two strings name separate remote methods.
	 */
	public static SoapObject get_dortavel2_themesetting() {
		return request("get_dortavel2_themesetting");
	}

	public static SoapObject get_garden_detail() {
		return request("get_garden_detail");
	}

	public static SoapObject get_garden_expert_list() {
		return request("get_garden_expert_list");
	}

	/**
	 * The garden requests come as a list plus separate rent, sale, expert and detail requests;
	 * each is its own method name.
	 */
	public static SoapObject get_garden_list() {
		return request("get_garden_list");
	}

	public static SoapObject get_garden_rent_list() {
		return request("get_garden_rent_list");
	}

	public static SoapObject get_garden_sale_list() {
		return request("get_garden_sale_list");
	}

	public static SoapObject get_geocoder_address() {
		return request("get_geocoder_address");
	}

	public static SoapObject get_openhouse_detail() {
		return request("get_openhouse_detail");
	}

	public static SoapObject get_openhouse_list() {
		return request("get_openhouse_list");
	}

	public static SoapObject get_pic_news_list() {
		return request("get_pic_news_list");
	}

	public static SoapObject get_project_map_item_list() {
		return request("get_project_map_item_list");
	}

	public static SoapObject get_thnews_detail() {
		return request("get_thnews_detail");
	}

	public static SoapObject get_thnews_list() {
		return request("get_thnews_list");
	}

	/**
	 * Built the same way as the read requests; its values go in as properties the caller adds
	 * before sending.
	 */
	public static SoapObject insert_szhomego_phonerollin() {
		return request("insert_szhomego_phonerollin");
	}

	public static SoapObject newhouse_get_hotspot_list() {
		return request("newhouse_get_hotspot_list");
	}

	public static SoapObject newsDetail() {
		return request("newsDetail");
	}

	public static SoapObject openhouse_submit_enrollment() {
		return request("openhouse_submit_enrollment");
	}

	public static SoapObject projectAround() {
		return request("projectAround");
	}

	public static SoapObject projectDetail() {
		return request("projectDetail");
	}

	public static SoapObject projectList() {
		return request("projectList");
	}

	public static SoapObject projectListHomeNewest() {
		return request("projectListHomeNewest");
	}

	/**
	 * Rent requests come in list and detail pairs, one pair per property kind: factory, house,
	 * office, shop and villa.
	 */
	public static SoapObject rent_get_factory_detail() {
		return request("rent_get_factory_detail");
	}

	public static SoapObject rent_get_factory_list() {
		return request("rent_get_factory_list");
	}

	public static SoapObject rent_get_house_detail() {
		return request("rent_get_house_detail");
	}

	public static SoapObject rent_get_house_list() {
		return request("rent_get_house_list");
	}

	public static SoapObject rent_get_office_detail() {
		return request("rent_get_office_detail");
	}

	public static SoapObject rent_get_office_list() {
		return request("rent_get_office_list");
	}

	public static SoapObject rent_get_shop_detail() {
		return request("rent_get_shop_detail");
	}

	public static SoapObject rent_get_shop_list() {
		return request("rent_get_shop_list");
	}

	public static SoapObject rent_get_villa_detail() {
		return request("rent_get_villa_detail");
	}

	public static SoapObject rent_get_villa_list() {
		return request("rent_get_villa_list");
	}

	/**
	 * These two take the same empty request as the rest; what makes them differ is only the method
	 * name.
	 */
	public static SoapObject sameAreaProject() {
		return request("sameAreaProject");
	}

	public static SoapObject samePriceProject() {
		return request("samePriceProject");
	}

	/**
	 * Second-hand requests mirror the rent ones, with the same five kinds each in a list and
	 * detail pair.
	 */
	public static SoapObject secondhand_get_factory_detail() {
		return request("secondhand_get_factory_detail");
	}

	public static SoapObject secondhand_get_factory_list() {
		return request("secondhand_get_factory_list");
	}

	public static SoapObject secondhand_get_house_detail() {
		return request("secondhand_get_house_detail");
	}

	public static SoapObject secondhand_get_house_list() {
		return request("secondhand_get_house_list");
	}

	public static SoapObject secondhand_get_office_detail() {
		return request("secondhand_get_office_detail");
	}

	public static SoapObject secondhand_get_office_list() {
		return request("secondhand_get_office_list");
	}

	public static SoapObject secondhand_get_shop_detail() {
		return request("secondhand_get_shop_detail");
	}

	public static SoapObject secondhand_get_shop_list() {
		return request("secondhand_get_shop_list");
	}

	public static SoapObject secondhand_get_villa_detail() {
		return request("secondhand_get_villa_detail");
	}

	public static SoapObject secondhand_get_villa_list() {
		return request("secondhand_get_villa_list");
	}

	/**
	 * Kept apart from get_dortavel2_themesetting; choosing the wrong one calls the other remote
	 * method.
	 */
	public static SoapObject themeSetting() {
		return request("themeSetting");
	}

	/**
	 * The two update requests, like all others, are returned without properties.
	 */
	public static SoapObject update_homepage_info() {
		return request("update_homepage_info");
	}

	public static SoapObject update_newhouse_info() {
		return request("update_newhouse_info");
	}
}
