package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.PDFLink;
import org.welvavio.common.model.PDFLinkSummary;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;

/**
 * PDFs made from maps and kept upstream.
 */
@Singleton
public class PDFLinkService extends AccountObjectService<PDFLink, PDFLinkSummary> {

	@Inject
	public PDFLinkService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(PDFLink.class, dao, manager);
	}

	public PDFLinkService(ComponentMap map) {
		super(PDFLink.class, map);
	}

	@Override
	public Collection<PDFLink> getCollection(UserAccount account) {
		return account.getPdfs();
	}

	@Override
	public void setCollection(UserAccount account, Collection<PDFLink> collection) {
		if (collection instanceof List) account.setPdfs((List<PDFLink>) collection);
	}

	/**
	 * Keeps the PDF until the given time (epoch milliseconds) and stores that, leaving its updated
	 * time as it was.
	 */
	public void extendPDF(PDFLink pdf, long retain) {
		pdf.setRetain(retain);
		dao.saveAccountObject(pdf, false);
	}
}
