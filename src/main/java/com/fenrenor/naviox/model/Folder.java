package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;
import org.hibernate.annotations.GenericGenerator;

/**
 * A folder of the menu. ROOT is the top one: its modules list every module of the menu, and the top
 * level of the menu shows those of them that no other folder lists.
 */
@Entity
@Table(name="OXFOLDERS")
public class Folder {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String id;

	@Column(length=40)
	private String name, description, icon;

	@ManyToOne
	private Folder parent;

	private Integer orderInFolder; // Position among the subfolders of parent

	@OneToMany(mappedBy="parent", cascade=CascadeType.REMOVE) @OrderBy("orderInFolder")
	private List<Folder> subfolders = new ArrayList<>();

	@ManyToMany @OrderColumn(name="orderInFolder")
	@JoinTable(name="OXFOLDERS_OXMODULES", joinColumns=@JoinColumn(name="folders_id"), inverseJoinColumns=@JoinColumn(name="modules_name"))
	private List<Module> modules = new ArrayList<>();

	/** The first folder with that name; NoResultException when there is none. */
	public static Folder findByName(String name) {
		return XPersistence.getManager().createQuery("from Folder f where f.name = :name", Folder.class)
			.setParameter("name", name).setMaxResults(1).getSingleResult();
	}

	/** A folder without parent goes into ROOT, and after the other subfolders of its parent. */
	@PrePersist
	private void placeInParent() {
		if (parent == null) {
			parent = XPersistence.getManager().createQuery("from Folder f where f.parent is null", Folder.class).getResultList().stream().findFirst().orElse(null);
			if (parent != null && "ROOT".equals(name)) throw new XavaException("root_folder_already_exists");
		}
		if (orderInFolder == null && parent != null) orderInFolder = parent.getSubfolders().size();
	}

	@PreUpdate
	private void keepROOTName() {
		if (parent == null && !"ROOT".equals(name)) throw new XavaException("root_folder_name_unchangeable");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Folder getParent() {
		return parent;
	}

	public Integer getOrderInFolder() {
		return orderInFolder;
	}

	public void setOrderInFolder(Integer orderInFolder) {
		this.orderInFolder = orderInFolder;
	}

	public List<Folder> getSubfolders() {
		return subfolders;
	}

	public List<Module> getModules() {
		return modules;
	}

}
