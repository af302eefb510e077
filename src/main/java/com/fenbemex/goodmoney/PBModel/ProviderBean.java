/*
 * Supplier detail reply: the CodeBean code and msg plus a body with the dealer name, delivery
 * place, business contact, wechat, licence, and a list of contact name and mobile pairs. Every
 * value is a string kept as received, and there are no setters.
 */
package com.fenbemex.goodmoney.PBModel;

import java.util.List;

/**
 * 供应商详情（baojia_provider 的应答）
 */
public class ProviderBean extends CodeBean {
    private BodyBean body;

    public BodyBean getBody() {
        return body;
    }

    public static class BodyBean {
        private String dealerName;
        private String placedelivery;
        private String businessContact;
        private String dealerWechat;
        private String businessLicense;
        private List<ContactListBean> contactList;

        public String getDealerName() {
            return dealerName;
        }

        public String getPlacedelivery() {
            return placedelivery;
        }

        public String getBusinessContact() {
            return businessContact;
        }

        public String getDealerWechat() {
            return dealerWechat;
        }

        public String getBusinessLicense() {
            return businessLicense;
        }

        public List<ContactListBean> getContactList() {
            return contactList;
        }

        /**
         * One contact person for the supplier. The mobile is a string, so formatting such as
         * leading zeros is preserved.
         */
        public static class ContactListBean {
            private String contactName;
            private String contactMobile;

            public String getContactName() {
                return contactName;
            }

            public String getContactMobile() {
                return contactMobile;
            }
        }
    }
}
